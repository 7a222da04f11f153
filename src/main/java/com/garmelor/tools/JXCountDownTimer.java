/*
 * Countdown run by a Handler on the calling thread's looper: start records an end time on the
 * elapsedRealtime clock and posts tick, which reports the time left and reposts itself until time
 * runs out. All state changes hold the object's lock, and the cancelled flag stops any tick that
 * is still queued.
 */
package com.garmelor.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 倒计时器：start()后每隔countDownInterval在调用start()的线程上回调onTick，时间到回调onFinish。
 * cancel()可随时调用(包括在onFinish中)，取消后可再次start()。
 */
public abstract class JXCountDownTimer {

	private final long millisInFuture;
	private final long countDownInterval;
	private long stopTimeInFuture;
	private boolean cancelled = true;
	private Handler handler;

	public JXCountDownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized final JXCountDownTimer start() {
		if (handler != null) {
			handler.removeCallbacks(tick);
		}
		cancelled = false;
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
		// Looper.myLooper() is null on a thread without a looper, and Handler then throws, so
		// start must run on such a thread, for example the main thread.
		handler = new Handler(Looper.myLooper());
		handler.post(tick);
		return this;
	}

	public synchronized final void cancel() {
		cancelled = true;
		if (handler != null) {
			handler.removeCallbacks(tick);
		}
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			synchronized (JXCountDownTimer.this) {
				if (cancelled) {
					return;
				}
				long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
				if (millisLeft <= 0) {
					cancelled = true;
					onFinish();
				} else {
					onTick(millisLeft);
					if (!cancelled) {
						// Waits the shorter of the interval and the time left. With 2500 ms left
						// and a 1000 ms interval, onTick gets 2500, 1500 and 500, and then
						// onFinish follows.
						handler.postDelayed(this, Math.min(countDownInterval, millisLeft));
					}
				}
			}
		}
	};
}
