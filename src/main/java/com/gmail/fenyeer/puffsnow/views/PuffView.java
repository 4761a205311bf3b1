/*
 * Animates falling snow on a SurfaceView over a background picture, with controls for flake
 * density, a timed blow that lifts and spreads the flakes, a finger mode that emits flakes from a
 * touch point, sliding background changes, and export to a bitmap. A draw thread started in
 * surfaceCreated repaints about every 50 ms. Each frame it draws the background, moves each flake
 * by the shared speed fields, drops flakes that leave the view, and adds at most one new flake
 * every cycle frames while the list is below snowCount. The public controls only change shared
 * fields, some from their own Timer threads, and the draw thread picks them up on its next frame.
 */
package com.gmail.fenyeer.puffsnow.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gmail.fenyeer.puffsnow.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PuffView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * 最大可减为负数
	 */
	public static final int MIN_UP = -1;
	/**
	 * 不可进一步增加
	 */
	public static final int MAX_DOWN = 10;

	private SurfaceHolder holder;

	private Bitmap bg;
	private Bitmap snow1;
	private Bitmap snow2;
	private Bitmap snow3;
	private Bitmap snow4;
	private Bitmap snow5;
	private Bitmap snow6;
	private Bitmap snow7;
	private boolean isEffect = false;
	/**
	 * Shared by the draw thread and the UI thread; Vector synchronizes each single call. genSnow
	 * adds only while the size is below snowCount, so lowering snowCount lets the list shrink as
	 * flakes leave the view rather than dropping them at once.
	 */
	private Vector<Snow> snowList = new Vector<Snow>(MAX_SNOW_COUNT);
	private Random random = new Random();

	/**
	 * Volatile so the draw thread sees the false written by surfaceDestroyed on another thread.
	 */
	private volatile boolean islive = true;

	private FlushThread flushThread;

	/**
	 * 水平方向速度
	 */
	private int hSpeed = 0;
	/**
	 * 垂直方向速度
	 */
	private int vSpeed = 3;

	/**
	 * Starting snowCount; addSnow and subSnow move the count in steps of 5 between MIN_SNOW_COUNT
	 * and MAX_SNOW_COUNT.
	 */
	private static final int DEFAULT = 40;

	private static final int MAX_SNOW_COUNT = 100;

	private static final int MIN_SNOW_COUNT = 10;

	/**
	 * 默认雪花数目
	 */
	private int snowCount = DEFAULT;

	/**
	 * Saved by setFinger(true) and restored by setFinger(false), so finger mode's full-rate
	 * settings do not overwrite the user's density.
	 */
	private int backSnowCount = snowCount;

	/**
	 * Number of frames between new flakes, kept in 1..5 by addSnow and subSnow; lower means denser
	 * snow.
	 */
	private int cycle = 3;

	private int backCycle = cycle;

	/**
	 * 刷新线程生成雪花标志计数
	 */
	private int genSign = 1;

	/**
	 * 吹气后增加的水平方向速度
	 */
	private int puffHSpeed = 0;

	/**
	 * Extra upward speed from puff, subtracted from vSpeed each frame; written by the puff Timer
	 * thread.
	 */
	private int puffVSpeed = 0;

	private boolean finger = false;

	/**
	 * Holds -1 while finger mode is off; finger() records touches only while it is on.
	 */
	private int fingerX = -1;

	private int fingerY = -1;

	/**
	 * Stays 0 until onSizeChanged runs; genSnow uses a 320-wide fallback while it is 0.
	 */
	private int width;

	private int height;

	/**
	 * Draw offset of the current background, moved only during a slide and reset to 0 afterwards.
	 */
	private int bgX;

	private int bgY;

	private int effectX;
	
	private int effectY;

	/**
	 * Incoming background during a slide; it becomes bg when the slide ends.
	 */
	private Bitmap changeEffect;

	/**
	 * Kept in 1..5 by backBg and nextBg.
	 */
	private int bgIndex = 1;

	public PuffView(Context context) {
		super(context);
		init();
	}

	public PuffView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PuffView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 初始化加载图片资源
	 */
	private void init() {
		// 加载背景图片
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		// 加载雪花图片
		snow1 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_1);
		snow2 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_2);
		snow3 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_3);
		snow4 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_4);
		snow5 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_5);
		snow6 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_6);
		snow7 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_7);

		holder = getHolder();
		holder.addCallback(this);

		// Runs before layout, so this first flake's x comes from the 320-wide fallback.
		genSnow();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a new draw thread; surfaceDestroyed clears islive and waits
		// for the loop to end after its current frame.
		islive = true;
		flushThread = new FlushThread();
		flushThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		islive = false;
		try {
			flushThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当view大小改变的时候，被调用的方法，参数分别为 当前view的宽度、高度、变化前view的宽度、高度
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
		// Views taller than 480 px fall twice as fast: 6 per frame instead of the default 3.
		if (height > 480) {
			vSpeed = 6;
		}
	}

	/**
	 * 增加雪花
	 */
	public boolean addSnow() {
		// Returns true only when the count was already at the cap. From 40 a call gives 45 and
		// moves cycle from 3 to 2. From 95 a call reaches 100 and still returns false; the next
		// call returns true.
		boolean isFailed = false;
		if (snowCount >= MAX_SNOW_COUNT) {
			isFailed = true;
		} else {
			snowCount = snowCount + 5;
			cycle--;
			if (cycle <= 1) {
				cycle = 1;
			}
			// Clamps in case snowCount was not on a multiple of 5.
			if (snowCount >= MAX_SNOW_COUNT) {
				snowCount = MAX_SNOW_COUNT;
			}
		}
		return isFailed;
	}
	
	/**
	 * 减少雪花
	 */
	public boolean subSnow() {
		// Mirrors addSnow: the floor is 10, and cycle rises to at most 5, so fewer flakes also
		// spawn more slowly.
		boolean isFailed = false;
		if (snowCount <= MIN_SNOW_COUNT) {
			isFailed = true;
		} else {
			snowCount = snowCount - 5;
			cycle++;
			if (cycle >= 5) {
				cycle = 5;
			}
			if (snowCount <= MIN_SNOW_COUNT) {
				snowCount = MIN_SNOW_COUNT;
			}
		}
		return isFailed;
	}

	/**
	 * 生成雪花
	 */
	private void genSnow() {

		// Adds at most one flake per call, so the list fills toward snowCount one flake per spawn
		// frame.
		if (snowList.size() < snowCount) {
			// 随机从雪花库选取一片雪花
			Snow bean = null;
			// Gives 0..6, one value per bitmap, so the switch below always assigns bean.
			int type = random.nextInt(7);
			// 随机决定雪花的位置
			int x = 0;
			int y = 0;
			// In finger mode flakes start at the last touch point; otherwise at a random x on the
			// top edge, with y left at 0.
			if (finger) {
				x = fingerX;
				y = fingerY;
			} else {
				if (width > 0) {
					x = random.nextInt(width);
				} else {
					x = random.nextInt(320);
				}
			}

			switch (type) {
			case 0:
				bean = new Snow(snow1);
				break;
			case 1:
				bean = new Snow(snow2);
				break;
			case 2:
				bean = new Snow(snow3);
				break;
			case 3:
				bean = new Snow(snow4);
				break;
			case 4:
				bean = new Snow(snow5);
				break;
			case 5:
				bean = new Snow(snow6);
				break;
			case 6:
				bean = new Snow(snow7);
				break;
			}

			bean.setX(x);
			bean.setY(y);

			snowList.add(bean);

		}

	}

	/**
	 * 雪花内部类，封装基本属性，及普通访问
	 */
	class Snow {
		private Bitmap snowImage = snow1;
		private int x;
		private int y;
		private int hSpeed;
		private int vSpeed = 3;

		/**
		 * Stores the position of the bitmap's top-left corner, as passed to drawBitmap.
		 */
		Snow(Bitmap snowImage, int x, int y) {
			this.snowImage = snowImage;
			this.x = x;
			this.y = y;
		}

		Snow(Bitmap snowImage) {
			this(snowImage, 0, 0);
		}

		public Bitmap getSnowImage() {
			return snowImage;
		}

		public void setSnowImage(Bitmap snowImage) {
			this.snowImage = snowImage;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getHSpeed() {
			return hSpeed;
		}

		public void setHSpeed(int speed) {
			this.hSpeed = speed;
		}

		public int getVSpeed() {
			return vSpeed;
		}

		public void setVSpeed(int speed) {
			this.vSpeed = speed;
		}

	}

	public int getHSpeed() {
		return hSpeed;
	}

	/**
	 * 设置水平方向移动速度
	 * 
	 * @param speed
	 */
	public void setHSpeed(int speed) {
		this.hSpeed = speed;
	}

	public int getVSpeed() {
		return vSpeed;
	}

	public void setVSpeed(int speed) {
		// The given speed is doubled on views taller than 480 px, so setVSpeed(3) gives 6 there.
		this.vSpeed = speed;
		if (height > 480) {
			vSpeed *= 2;
		}
	}

	/**
	 * 吹气作用，作用时间为puffTime 的时间
	 * 
	 * @param puffTime
	 */
	public void puff(final int puffTime) {

		// Each call gets its own Timer thread, which the task cancels when it ends.
		final Timer puffTimer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {

				puffVSpeed = puffTime * 5;
				puffHSpeed = puffTime * 5;

				/**
				 * 判断是手机，还是平板，用统一的垂直速度
				 */
				if (height > 480) {
					puffVSpeed = puffVSpeed * 2;
					puffHSpeed = puffHSpeed * 2;
				}

				// Halving runs before each sleep, so the starting value is replaced almost at
				// once. puffTime 3 on a short view goes 15, then 7, 3, 1 at 500 ms steps, and
				// reaches 0 after about 1.5 s. puffTime 0 skips the loop.
				for (int i = 0; i < puffTime; i++) {
					puffVSpeed = puffVSpeed / 2;
					puffHSpeed = puffHSpeed / 2;

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				puffHSpeed = 0;
				puffVSpeed = 0;
				puffTimer.cancel();
			}
		};

		puffTimer.schedule(task, 0);
	}

	/**
	 * 手指功能
	 */
	public void finger(float x, float y) {
		if (finger) {
			fingerX = (int) x;
			fingerY = (int) y;
		}
	}

	public boolean isFinger() {
		return finger;
	}

	public void setFinger(boolean finger) {
		this.finger = finger;

		if (!finger) {
			fingerX = -1;
			fingerY = -1;
			snowCount = backSnowCount;
			cycle = backCycle;
		} else {
			// Clearing the list and saving the density first lets the emitter start alone at full
			// rate: a cap of 100 and one flake every frame.
			snowList.clear();
			backSnowCount = snowCount;
			backCycle = cycle;

			snowCount = MAX_SNOW_COUNT;
			cycle = 1;

		}
	}

	private class FlushThread extends Thread {
		@Override
		public void run() {
			while (islive) {
				Canvas canvas = null;
				try {
					// Any exception, such as a null canvas while the surface is unavailable, ends
					// only the current frame. The finally block posts the canvas only if one was
					// locked.
					canvas = holder.lockCanvas();

					Paint mPaint = new Paint();
					mPaint.setColor(Color.BLACK);

					// During a slide both backgrounds are drawn at their own offsets.
					if (isEffect) {
						canvas.drawBitmap(changeEffect, effectX, effectY, mPaint);
						canvas.drawBitmap(bg, bgX, bgY, mPaint);
					} else {
						canvas.drawBitmap(bg, bgX, bgY, mPaint);
					}

					int size = snowList.size();

					for (int i = 0; i < size; i++) {
						Snow bean = snowList.elementAt(i);
						if (bean != null) {
							int x = bean.getX();
							int y = bean.getY();
							// Flake width lets a flake leave only once it is fully past the left
							// edge.
							int w = bean.getSnowImage().getWidth();

							canvas.drawBitmap(bean.getSnowImage(), x, y, mPaint);

							/**
							 * 当前组件默认的横向速度
							 */
							x += hSpeed;

							// 在x轴方向，根据位置不一样区别对待
							// 左边雪花吹向左边
							if (x < width / 2) {
								// A flake left of center is pushed left and any other flake right,
								// so a blow spreads flakes outward from the middle.
								x -= puffHSpeed;
							} else {
								/**
								 * 右边雪花右边吹
								 */
								x += puffHSpeed;
							}

							// When puffVSpeed exceeds vSpeed the flakes rise: with vSpeed 3 and
							// puffVSpeed 7, y changes by -4 per frame.
							y += vSpeed - puffVSpeed;

							// 移除雪花列表，释放内存
							if (x < -w || x > width || y < -height || y > height) {
								// Removal shifts later flakes down one index; stepping i and size
								// back keeps the next flake from being skipped and the loop from
								// reading past the end.
								snowList.remove(i);
								i--;
								size--;
							}

							bean.setX(x);
							bean.setY(y);
						}
					}

					// With cycle 3, genSign counts 1, 2, 3, spawns on 3, and then restarts at 1,
					// giving one flake every third frame.
					if (genSign % cycle == 0) {
						genSnow();
						genSign = 0;
					}

					// The sleep happens before the canvas is posted in finally, so each frame
					// takes 50 ms plus drawing time.
					Thread.sleep(50);
					genSign++;
				} catch (Exception e) {
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

	/**
	 * 保存为图片
	 * 
	 * @return bitmap
	 */
	public Bitmap getSaveAsImage() {
		// Width and height come from onSizeChanged, so this needs a laid-out view;
		// Bitmap.createBitmap rejects zero sizes.
		Bitmap saveAsImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(saveAsImage);
		Paint mPaint = new Paint();

		int saveFlags = Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG;

		cv.save(saveFlags);

		// The background is drawn at 0,0, ignoring any slide offsets in progress.
		cv.drawBitmap(bg, 0, 0, mPaint);

		// the draw thread removes no flake while they are read
		synchronized (snowList) {
			int size = snowList.size();
			for (int i = 0; i < size; i++) {
				Snow bean = snowList.elementAt(i);
				if (bean != null) {
					int x = bean.getX();
					int y = bean.getY();
					cv.drawBitmap(bean.getSnowImage(), x, y, mPaint);
				}
			}
		}

		cv.restore();
		return saveAsImage;
	}

	public void backBg() {
		// Wraps from 1 to 5.
		bgIndex--;
		if (bgIndex < 1) {
			bgIndex = 5;
		}
		switchBg(bgIndex, false);
	}

	public void nextBg() {
		// Wraps from 5 to 1.
		bgIndex++;
		if (bgIndex > 5) {
			bgIndex = 1;
		}
		switchBg(bgIndex, true);
	}

	private void switchBg(int bgIndex, boolean next) {
		// A fresh bitmap is decoded on every switch; indexes outside 1..5 fall back to bg1.
		switch (bgIndex) {
		case 1:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
			break;
		case 2:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg2);
			break;
		case 3:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg3);
			break;
		case 4:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg4);
			break;
		case 5:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg5);
			break;
		default:
			changeEffect = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
			break;
		}
		changeBgEffect(next);
	}

	/**
	 * 切换背景效果
	 * @param next true为切换到下一张，false为切换到上一张
	 */
	private void changeBgEffect(final boolean next) {
		// Set before the timer starts, so the draw thread starts painting changeEffect on its next
		// frame.
		isEffect = true;
		final Timer effectTimer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				
				if(next){
					effectX = -changeEffect.getWidth();
					effectY = 0;
					bgX = 0;
					bgY = 0;
					// Both move 10 px every 10 ms, so the old background stays just right of the
					// new one. For a 485 px bitmap, effectX goes -485, ..., -5, and the next step
					// to 5 is clamped to 0. That is about 49 steps, roughly half a second.
					while (effectX < 0) {
						effectX += 10;
						bgX += 10;
						
						if(effectX > 0){
							effectX = 0;
							bgX = bg.getWidth();
						}
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{
					effectX = changeEffect.getWidth();
					effectY = 0;
					bgX = 0;
					bgY = 0;
					
					// Mirror of the forward slide: the new picture enters from the right and the
					// old one leaves to the left.
					while (effectX > 0) {
						effectX -= 10;
						bgX -= 10;
						
						if(effectX < 0){
							effectX = 0;
							bgX = -bg.getWidth();
						}
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// The new picture replaces bg and the offsets reset, so the next frame draws it
				// alone at 0,0.
				isEffect = false;
				bg = changeEffect;
				bgX = 0;
				effectX = 0;
				effectTimer.cancel();
			}
		};

		effectTimer.schedule(task, 0);
	}
}
