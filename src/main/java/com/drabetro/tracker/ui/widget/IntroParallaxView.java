/*
 * Draws a looping two-layer parallax strip of slice images, with a truck image placed over them.
 * Two horizontal RecyclerViews each cycle through ten drawables across 1000 items, and handler
 * runnables scroll them forever at different speeds and intervals. onMeasure sizes and places the
 * truck from the measured view size. Every pending scroll is dropped when the view leaves the
 * window.
 */
package com.drabetro.tracker.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drabetro.tracker.R;
import com.drabetro.tracker.ui.PreCachingLayoutManager;

public class IntroParallaxView extends RelativeLayout {
	
	/**
	 * Shared by both scroll runnables; clearing it in onDetachedFromWindow stops both loops
	 * together.
	 */
	private Handler mHandle = new Handler();
	
	private RecyclerView foregroundRecyclerView;
	private RecyclerView backgroundRecyclerView;
	
	private ImageView truckView;
	
	private Bitmap truckBitmap;
	
	/**
	 * Reposts itself every 8 ms and scrolls by three quarters of the foreground offset. For
	 * example, a 20 px offset gives a 15 px step.
	 */
	private Runnable foregroundImagesTask = new Runnable() {
		@Override
		public void run() {
			foregroundRecyclerView.scrollBy((int) (foregroundOffset * 0.75), 0);
			mHandle.postDelayed(foregroundImagesTask, 8);
		}
	};
	
	/**
	 * Reposts itself every 16 ms and scrolls by the full background offset, so the two layers move
	 * at different speeds.
	 */
	private Runnable backgroundImagesTask = new Runnable() {
		@Override
		public void run() {
			backgroundRecyclerView.scrollBy(backgroundOffset, 0);
			mHandle.postDelayed(backgroundImagesTask, 16);
		}
	};
	
	private int foregroundOffset;
	private int backgroundOffset;
	
	/**
	 * Made in code, the view gets no onFinishInflate, so it runs that setup here.
	 */
	public IntroParallaxView(Context context) {
		super(context);
		init();
		onFinishInflate();
	}

	public IntroParallaxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IntroParallaxView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IntroParallaxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// The layout is inflated here, so every constructor has the child views in place before
		// onFinishInflate looks them up.
		inflate(getContext(), R.layout.widget_parallax, this);
		truckBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.truck);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		foregroundOffset = getResources().getDimensionPixelSize(R.dimen.parallax_foreground_offset);
		backgroundOffset = getResources().getDimensionPixelSize(R.dimen.parallax_background_offset);
		truckView = (ImageView) findViewById(R.id.truck_view);
		
		PreCachingLayoutManager foregroundLayoutManager = new PreCachingLayoutManager(getContext());
		// Lays out 200 px beyond the visible area so that upcoming slices are ready before they
		// scroll into view.
		foregroundLayoutManager.setExtraLayoutSpace(200);
		foregroundLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		foregroundRecyclerView = (RecyclerView) findViewById(R.id.foreground_list);
		foregroundRecyclerView.setLayoutManager(foregroundLayoutManager);
		// Consumes every touch on the foreground list, so only the runnable can scroll it.
		foregroundRecyclerView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		ImagesAdapter foregroundAdapter = new ImagesAdapter(new int[]{
				R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7, R.drawable.c8, R.drawable.c9, R.drawable.c10});
		foregroundRecyclerView.setItemViewCacheSize(3);
		foregroundRecyclerView.setAdapter(foregroundAdapter);
		
		PreCachingLayoutManager backgroundLayoutManager = new PreCachingLayoutManager(getContext());
		backgroundLayoutManager.setExtraLayoutSpace(200);
		backgroundLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		backgroundRecyclerView = (RecyclerView) findViewById(R.id.background_list);
		backgroundRecyclerView.setLayoutManager(backgroundLayoutManager);
		ImagesAdapter backgroundAdapter = new ImagesAdapter(new int[]{
				R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10});
		backgroundRecyclerView.setItemViewCacheSize(3);
		backgroundRecyclerView.setAdapter(backgroundAdapter);
		
		// The scroll loops start only on screens with a density of 2.0 or higher; below that, both
		// strips stay still.
		if (getResources().getDisplayMetrics().density >= 2.0f) {
			mHandle.post(foregroundImagesTask);
			mHandle.post(backgroundImagesTask);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Heights are scaled against a 960 px reference. For example, a 1920 px tall view gives a
		// sliceScale of 2.
		float sliceScale = getMeasuredHeight() / 960f;
		// The truck width becomes the smaller view side divided by 2.5. For a 1080 by 1920 view
		// that is 432 px, so a 200 px wide bitmap gets a scale of 2.16.
		float truckScale = (float) ((getMeasuredWidth() > getMeasuredHeight() ? getMeasuredHeight(): getMeasuredWidth()) / 2.5) / truckBitmap.getWidth();
		LayoutParams truckLP = (LayoutParams) truckView.getLayoutParams();
		truckLP.width = (int) (truckBitmap.getWidth() * truckScale);
		truckLP.height = (int) (truckBitmap.getHeight() * truckScale);
		// Puts the truck's bottom 144 reference px above the view's bottom. Continuing the
		// example, a 100 px tall bitmap becomes 216 px, so the top is ceil(1920 - 216 - 288) =
		// 1416.
		int truckTop = (int) Math.ceil(getMeasuredHeight() - (truckBitmap.getHeight() * truckScale) - 144f * sliceScale);
		truckLP.setMargins(0, truckTop, 0, 0);
		truckView.setLayoutParams(truckLP);
		truckView.setImageBitmap(truckBitmap);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandle.removeCallbacksAndMessages(null);
	}
	
	private class ImagesAdapter extends RecyclerView.Adapter<ImagesHolder> {
		
		private final int[] data;
		
		public ImagesAdapter(int[] data) {
			this.data = data;
		}
		
		@Override
		public ImagesHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			ImageView iv = new ImageView(getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				    // Each slice fills the given height and takes a width of height / 2.5; for
				    // example, 500 px tall gives 200 px wide.
				    int height = MeasureSpec.getSize(heightMeasureSpec);
				    int width = (int) (height / 2.5);
				    setMeasuredDimension(width, height);
				}
			};
			return new ImagesHolder(iv);
		}

		@Override
		public void onBindViewHolder(ImagesHolder viewHolder, int position) {
			// The modulo repeats the ten drawables across all 1000 positions.
			int drawableId = data[position % data.length];
			Glide.with(getContext()).load(drawableId).diskCacheStrategy(DiskCacheStrategy.RESULT).dontAnimate().into(viewHolder.iv);
		}

		@Override
		public int getItemCount() {
			// A fixed count, large enough that the endless scrolling seldom reaches the end.
			return 1000;
		}
		
	}
	
	public static class ImagesHolder extends RecyclerView.ViewHolder {
		
		public ImageView iv;
		
		public ImagesHolder(ImageView iv) {
			super(iv);
			this.iv = iv;
		}
		
	}
}
