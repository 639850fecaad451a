/*
 * Collects the phone number for sign-up and sends a create-profile request, then waits for a
 * ProfileRegistrationResponse on the event bus. The phone is kept in a field so that the response
 * handler can store it or report it. The isInProgress flag and the hidden continue button block a
 * second request while one is pending. A success saves the phone and opens the confirm fragment. A
 * failure restores the keyboard and the button so the user can try again.
 */
package com.drabetro.tracker.ui.fragment;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.event.network.ProfileRegistrationResponse;
import com.drabetro.tracker.manager.AnalyticsManager;
import com.drabetro.tracker.manager.FragmentMediator;
import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.util.NetworkUtils;
import com.drabetro.tracker.util.UIUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class RegistrationFragment extends BaseFragment {

	private MaterialEditText phoneEdit;
	private View btnContinue;
	private View progress;
	private InputMethodManager imm;
	/**
	 * Read once in init and reused both for an empty field and for a rejected phone.
	 */
	private CharSequence phoneErrorMessage;
	/**
	 * True from the moment a request is sent until a response arrives; while set, continue clicks
	 * do nothing.
	 */
	private boolean isInProgress;
	/**
	 * Holds the text that was sent, not the live field content, so the response handler stores or
	 * reports exactly what the server received.
	 */
	private String phone;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_registration;
	}

	@Override
	protected void init() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		TextView registrationTitle = (TextView) getView().findViewById(R.id.registration_title);
		// The title wording depends on whether any non-deleted packages already exist in the local
		// database.
		registrationTitle.setText(getText(
				TrackerApplication.getInstance().getDatabaseManager().getNotDeletedPackages().size() > 0 ?
						R.string.registration_text_save: R.string.registration_text_find));
		phoneEdit = (MaterialEditText) getView().findViewById(R.id.edit_phone);
		phoneErrorMessage = getText(R.string.phone_error);
		// Formats the number as the user types.
		phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phoneEdit.requestFocus();
		// Places the cursor after any prefilled text.
		phoneEdit.setSelection(phoneEdit.getText().length());
		phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next action acts like the continue button; returning false still
				// lets the default editor handling run.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					btnContinue.performClick();
				}
				return false;
			}
		});
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(phoneEdit, 0);
		progress = getView().findViewById(R.id.progress);
		btnContinue = getView().findViewById(R.id.button_continue);
		btnContinue.setVisibility(View.VISIBLE);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both a network connection and a stored user id above zero are required. If
				// either check fails, the same no-internet toast is shown.
				if (NetworkUtils.isNetworkConnected(getActivity()) && TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId() > 0) {
					if (!isInProgress) {
						phone = String.valueOf(phoneEdit.getText());
						// An empty field only gets the error mark; no request is sent and the
						// progress state does not change.
						if (TextUtils.isEmpty(phone)) {
							phoneEdit.setError(phoneErrorMessage);
						} else {
							imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
							setInProgress(true);
							btnContinue.setVisibility(View.GONE);
							TrackerApplication.getInstance().getNetworkManager().requestCreateProfile(phone);
						}
					}
				} else {
					UIUtils.showToast(getActivity(), R.string.no_internet_connection);
				}
			}
		});
	}

	private void setInProgress(boolean inProgress) {
		isInProgress = inProgress;
		progress.setVisibility(inProgress ? View.VISIBLE: View.GONE);
	}

	@Override
	public int getTitle() {
		return R.string.title_phone;
	}

	@Override
	public void onStart() {
		super.onStart();
		eventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		eventBus.unregister(this);
	}

	public void onEvent(ProfileRegistrationResponse response) {
		// Cleared first on every outcome, so the next continue click is accepted again.
		setInProgress(false);
		if (response.isSuccess()) {
			// The phone is stored only on success; the confirm step later reads it back for
			// analytics.
			TrackerApplication.getInstance().getPreferenceManager().storePhone(phone);
			FragmentMediator.getInstance().showRegistrationConfirmFragment();
		} else {
			// Connection and server-exception failures show only a toast. Other failures are
			// treated as a bad phone: they are logged with the number and server message, and the
			// field is marked.
			if (response.getErrorCode() == NetworkManager.NETWORK_ERROR_CODE_CONNECTION
					|| response.getErrorCode() == NetworkManager.NETWORK_ERROR_CODE_SERVER_EXCEPTION) {
				UIUtils.showToast(getActivity(), response.getMessage());
			} else {
				AnalyticsManager.getInstance().sendEvent(AnalyticsManager.CATEGORY_BY_SMS, "wrong phone", phone + ", " + response.getMessage());
				phoneEdit.setError(phoneErrorMessage);
			}
			// Brings back the keyboard and the continue button that were hidden when the request
			// was sent.
			imm.showSoftInput(phoneEdit, 0);
			btnContinue.setVisibility(View.VISIBLE);
		}
	}
}
