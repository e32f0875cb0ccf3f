/*
 * Pulls the latest frame from an ImageReader, strips row padding from its first plane and hands
 * the packed bytes to a subclass. onImageAvailable serializes frames with a lock, measures strides
 * and checks the buffer size. processBuffer then copies the bytes and, if needed, slices the rows
 * before calling onImageBytes; any exception goes to onImageError instead.
 */
package app.util;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.january.dataset.CompoundByteDataset;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.Slice;
import org.eclipse.january.dataset.SliceND;

/**
 * Handles callbacks when a new image frame is available.
 */
public abstract class ImageFrameListener implements ImageReader.OnImageAvailableListener {
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Built from the shape of the first padded frame and reused afterward, so it stays correct
	 * only while frame dimensions and strides do not change.
	 */
	private SliceND sliceCache;
	private ImageReader reader;

	public ImageFrameListener(ImageReader imgReader) {
		this.reader = imgReader;
	}

	public abstract void onImageError(Exception error);
	public abstract void onImageBytes(byte[] imgBytes, int imgWidth, int imgHeight, int pixelStride, int rowStride, int rowPadding);

	public void processBuffer(ByteBuffer imgBuffer, int imgWidth, int imgHeight, final int pixelStride,
		int rowStride, int rowPadding, int compactRowStride) {
		byte[] imgBytes = new byte[compactRowStride];
		imgBuffer.get(imgBytes, 0, Math.min(imgBytes.length, imgBuffer.remaining()));
		// rows carry padding: cut each row down to the image width
		if (rowPadding / pixelStride + imgWidth > imgWidth) {
			// Views the bytes as height rows of rowStride / pixelStride pixels of pixelStride
			// bytes each. For example, width 640, pixelStride 1 and rowStride 704 give 704
			// columns, and slicing columns 0..640 drops 64 padding bytes per row.
			Dataset ds0 = DatasetFactory.createFromObject(pixelStride, CompoundByteDataset.class, imgBytes, imgHeight, rowStride / pixelStride);
			if (sliceCache == null) {
				sliceCache = new SliceND(ds0.getShapeRef(), (Slice) null, new Slice(imgWidth));
			}
			imgBytes = ((CompoundByteDataset) ds0.getSlice(sliceCache)).getData();
		}
		// The bytes passed on are packed, but rowStride and rowPadding still describe the source
		// layout.
		onImageBytes(imgBytes, imgWidth, imgHeight, pixelStride, rowStride, rowPadding);
	}

	public boolean hasImage(Image img) {
		return img != null;
	}

	@Override
	public void onImageAvailable(ImageReader imageReader) {
		lock.lock();
		try (Image img = reader.acquireLatestImage()) {
			if (hasImage(img)) {
				Image.Plane yuvPlane = img.getPlanes()[0];
				ByteBuffer imgBuffer = yuvPlane.getBuffer();
				int imgWidth = img.getWidth(), imgHeight = img.getHeight();
				int pixelStride = yuvPlane.getPixelStride();
				int rowStride = yuvPlane.getRowStride();
				int rowPadding = rowStride - pixelStride * imgWidth;
				int compactRowStride = rowStride * imgHeight;
				// Frames whose buffer lacks the pixels of the last row are dropped without
				// a callback.
				if (compactRowStride - rowPadding <= imgBuffer.capacity()) {
					processBuffer(imgBuffer, imgWidth, imgHeight, pixelStride, rowStride, rowPadding, compactRowStride);
				}
			}
		} catch (Exception any) {
			onImageError(any);
		} finally {
			lock.unlock();
		}
	}
}
