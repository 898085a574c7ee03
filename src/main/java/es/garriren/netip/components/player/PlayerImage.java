/*
 * Shows a still image. loadData reads the whole file into bytes unless the image exceeds the
 * maximum bitmap size, and play draws those bytes into an ImageView. JPEG and PNG files are
 * decoded directly, and other extensions are handed to Glide. stop clears the view but keeps the
 * bytes for the next play, while cleanView clears both.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import es.garriren.netip.components.GlideApp;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

class PlayerImage extends PlayerResource {

	/**
	 * Raw bytes of the image file, or null when it is missing, too large or unreadable.
	 */
	private byte[] image;
	/**
	 * Chosen by file extension in prepareImage. It also decides how the view is cleared, so the
	 * clearing matches how the image was drawn.
	 */
	private boolean useGlide = false;

	/**
	 * super.loadData fills resourceSize, either from the width/height properties or from the
	 * file's bounds, before the size check reads it.
	 */
	@Override
	void loadData(int w, int h, Resource r, boolean synchro) {
		super.loadData(w, h, r, synchro);
		clearBitmapAndView(false, true);
		if(file.exists()) {
			try {
				if (resourceSize != null && resourceSize.length >= 2 && (resourceSize[0] > Constants.MAX_BITMAP_SIZE || resourceSize[1] > Constants.MAX_BITMAP_SIZE)) {
					Logger.w(PlayerImage.this, "loadData", "Image too large [" + resourceSize[0] + "x" + resourceSize[1] + "] > [" + Constants.MAX_BITMAP_SIZE + "]");
					// Returning here leaves image null, since it was cleared just above, so play
					// shows nothing.
					return;
				}
			} catch (Exception ex) {
				// If the size check itself fails, the image is still loaded.
				Logger.e(PlayerImage.this, "loadData", "Error getting maximum size for resource image '" + resource.getName() + "'", ex);
			}
			prepareImage();
		} else {
			Logger.w(PlayerImage.this, "loadData", "Resource '" + resource.getName() + "' not exists.");
		}
	}

	/**
	 * Example: "Photo.JPG" becomes ".jpg" and is decoded directly; "anim.gif" becomes ".gif" and
	 * goes to Glide. A name with no dot keeps the whole name, so it also goes to Glide.
	 */
	private void prepareImage() {
		String aux = file.getName().toLowerCase();
		if(aux.contains(".")){
			aux = aux.substring(aux.lastIndexOf("."));
		}
		useGlide = !(aux.equals(".jpg") || aux.equals(".jpeg") || aux.equals(".png"));
		try{
			image = (new FileUtils()).getFileDataByte(file);
			Logger.d(PlayerImage.this, "prepareImage", "Resource image '" + resource.getName() + "' loaded from [" + resource.getPath() + "][using glide:" + useGlide + "]");
		} catch(Exception ex) {
			image = null;
			Logger.e(PlayerImage.this, "prepareImage", "Error getting resource image '" + resource.getName() + "' from [" + resource.getPath() + "][using glide:" + useGlide + "]", ex);
		}
	}

	/**
	 * Reads only the image header to get its pixel size; if the file is missing or unreadable it
	 * returns the base null.
	 */
	@Override
	protected int[] getResourceSize() {
		if(!file.exists()) return super.getResourceSize();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(),options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		if(imageWidth <= 0 || imageHeight <= 0) {
			Logger.w(PlayerImage.this, "getResourceSize", "Resource image '" + resource.getName() + "' sizes of can not be obtained from [" + resource.getPath() + "]");
			return super.getResourceSize();
		}
		return new int[]{imageWidth, imageHeight};
	}

	@Override
	public void cleanView() {
		clearBitmapAndView(true, true);
	}

	/**
	 * FIT_XY stretches the image to the size that rescale sets on the view.
	 */
	@Override
	public View makeView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setAdjustViewBounds(false);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}
	
	/**
	 * Clearing first removes any picture or pending Glide load left from before.
	 */
	@Override
	public void play() {
		Logger.m(PlayerImage.this, "play", "begin process");
		clearBitmapAndView(true, false);
		applyImage();
		Logger.m(PlayerImage.this, "play", "finish process");
	}

	/**
	 * Glide loads the bytes into the view asynchronously; the direct path decodes the full bitmap
	 * on the calling thread.
	 */
	private void applyImage(){
		if(view != null && image != null) {
			try {
				if(useGlide){
					GlideApp.with(view)
							.load(image)
							.into((ImageView) view);
				} else {
					((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				}
			} catch (Exception e) {
				Logger.e(PlayerImage.this, "applyImage", "Error while assign resource image '" + resource.getName() + "' from [" + resource.getPath() + "] into view [using glide:" + useGlide + "]", e);
			}
		}
	}

	@Override
	public void stop() {
		clearBitmapAndView(true, false);
	}

	private void clearBitmapAndView(boolean clearView, boolean clearBitmap){
		try {
			if(clearView && view != null) {
				// Glide's clear cancels any pending load for the view and releases what it holds.
				if(useGlide){
		            GlideApp.with(view).clear(view);
				} else {
					((ImageView) view).setImageResource(0);
					((ImageView) view).setImageDrawable(null);
					((ImageView) view).setImageBitmap(null);
				}
				Logger.d(PlayerImage.this, "clearBitmapAndView", "Initialized View [with Glide:"+useGlide+"].");
			}
		}catch (Exception e) {
			Logger.e(PlayerImage.this, "clearBitmapAndView", "Error cleaning ImageView.", e);
		}
		try {
			if(clearBitmap && image != null) {
				image = null;
				(new Utilities()).showLogMemory("[" + PlayerImage.this + "][clearBitmapAndView] Recycled and null Bitmap.");
			}
		} catch (Exception e) {
			Logger.e(PlayerImage.this, "clearBitmapAndView", "Error cleaning Bitmap.", e);
		}
	}

}
