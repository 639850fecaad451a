/*
 * Handles the SMS pin step of sign-up: once the pin widget reports a finished entry, the fragment
 * sends a profile-confirm request and waits for a ProfileConfirmResponse on the event bus. The
 * entered pin is kept in lastPin so that a rejected pin can be reported to analytics. A success
 * marks the profile confirmed and moves on to the packages list. A failure hides the progress view
 * and shows the pin error.
 */
package com.drabetro.tracker.ui.fragment;

import android.view.View;
import android.view.WindowManager;

import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.network.ProfileConfirmResponse;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.manager.PreferenceManager;
import com.drabetro.tracker.ui.widget.PinCodeEdit;
import com.drabetro.tracker.util.NetworkUtils;
import com.drabetro.tracker.util.UIUtils;

public class RegistrationConfirmFragment extends BaseFragment{
	
	private PinCodeEdit pinCodeEdit;
	private View progress;
	
	private String lastPin;
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_registration_confirm;
	}

	@Override
	protected void init() {
		pinCodeEdit = (PinCodeEdit) getView().findViewById(R.id.pin_edit);
		progress = getView().findViewById(R.id.progress);
		pinCodeEdit.setOnEditFinishListener(new PinCodeEdit.OnEditFinishListener() {
			@Override
			public void onEditFinish(String pin) {
				// With no connection, no request is sent; the widget is re-enabled and cleared so
				// the pin can be typed again.
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					lastPin = pin;
					progress.setVisibility(View.VISIBLE);
					TrackerApplication.getInstance().getNetworkManager().requestConfirmProfile(pin);
				} else {
					UIUtils.showToast(getActivity(), R.string.no_internet_connection);
					pinCodeEdit.setEnabled(true);
					pinCodeEdit.clear();
				}
			}
		});
		// Keeps the soft keyboard open for pin entry. Focus then goes to the first empty pin cell.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		pinCodeEdit.setFocusToFirstEmptyEdit();
	}

	@Override
	public int getTitle() {
		return R.string.title_pin;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so a response that arrives while the
		// fragment is stopped is not delivered here.
		eventBus.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		eventBus.unregister(this);
	}
	
	public void onEvent(ProfileConfirmResponse event) {
		if (event.isSuccess()) {
			PreferenceManager prefManager = TrackerApplication.getInstance().getPreferenceManager();
			prefManager.setIsConfirmed(true);
			// The confirmed flag is stored before leaving the screen, and the analytics label
			// carries the phone saved by the registration step.
			AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_BY_SMS, "succeed", prefManager.getStoredPhone());
			FragmentMediator.getInstance().showPackagesListFragment(true);
		} else {
			// Connection and server-exception failures show the server message as a toast. Any
			// other code counts as a wrong pin. Both paths then hide progress and mark the field
			// with the pin error.
			if (event.getErrorCode() == NetworkManager.NETWORK_ERROR_CODE_CONNECTION
					|| event.getErrorCode() == NetworkManager.NETWORK_ERROR_CODE_SERVER_EXCEPTION) {
				UIUtils.showToast(getActivity(), event.getMessage());
			} else {
				AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_BY_SMS, "wrong pin", lastPin);
			}
			progress.setVisibility(View.GONE);
			pinCodeEdit.setError(getString(R.string.pin_error));
		}
	}
}
