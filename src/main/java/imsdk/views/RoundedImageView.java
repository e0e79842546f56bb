package imsdk.views;

import app.emoticon.EmoticonTextHelper;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;
import app.im.user.InputValidator;

import imcore.client.common.util.ResourceUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar: an ImageView drawn with rounded corners, showing a user's main photo by file id.
 */
public class RoundedImageView extends ImageView
{
	private int cornerRadius;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView(Context context)
	{
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A negative radius is rejected; 0 draws square corners.
	 */
	public final void setCornerRadius(int radius)
	{
		if (radius < 0)
		{
			EmoticonTextHelper.logError();
			return;
		}
		cornerRadius = radius;
		invalidate();
	}

	/**
	 * Shows the photo of fileId when the cache holds its bitmap, else the default image. An empty
	 * id means no photo; an invalid one is rejected and also shows the default image.
	 */
	public final void setFileID(String fileId)
	{
		Bitmap bitmap = null;
		if (fileId == null || (fileId.length() != 0 && !InputValidator.isValidFileId(fileId)))
			EmoticonTextHelper.logError();
		else
		if (fileId.length() != 0)
		{
			PhotoFile photo = PhotoFileCache.getInstance().getPhotoFile(fileId);
			if (photo != null)
				bitmap = photo.getBitmap();
		}
		if (bitmap != null)
			setImageBitmap(bitmap);
		else
			setImageResource(ResourceUtil.getResId(getContext(), "drawable", "im_imsdk_default"));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (cornerRadius > 0)
		{
			bounds.set(0, 0, getWidth(), getHeight());
			clip.reset();
			clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		super.onDraw(canvas);
	}
}
