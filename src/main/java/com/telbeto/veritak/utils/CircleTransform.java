package com.telbeto.veritak.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

	
	public CircleTransform(Context context) {
		super(context);
	}
	
	private static Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source){
		if(source == null)
			return null;
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;
		
		Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y,size,size);
		Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
		if(result == null){
			result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		float r = (float)size/2.0f;
		canvas.drawCircle(r, r, r, paint);
		return result;
	}
	
	@Override
	protected Bitmap transform(
			com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool,
			Bitmap toTransform, int outWidth, int outHeight) {
		return circleCrop(pool,toTransform);
	}

	@Override
	public String getId() {
		return getClass().getName();
	}

}
