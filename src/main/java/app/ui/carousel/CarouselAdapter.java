/*
 * Adapter that shows a list of image sources as an endless, wrapping carousel: getCount reports
 * Integer.MAX_VALUE and positions are folded back into the list with modulo. Each getView decodes
 * a bitmap, adds a fading mirrored strip below it and wraps the result in a new CarouselViewItem
 * sized by the card dimensions. getFilter narrows items by description while filteredItems keeps
 * the unfiltered list, and updateItems resets that snapshot.
 */
package app.ui.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import io.s2.passerelle.zaltaro.app.android.carousel.CarouselViewItem;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.List;

public class CarouselAdapter extends BaseAdapter {

    private Context context;
    private List<BitmapSource> items;
    /**
     * Unfiltered snapshot taken on the first filter call; it is null until then and again after
     * updateItems.
     */
    private List<BitmapSource> filteredItems;
    private int cardSpacing, cardWidth, cardHeight;

    /**
     * These static accessors take the adapter explicitly; publishResults uses setItems to swap in
     * filter results.
     */
    public static List getFilteredItems(CarouselAdapter carouselAdapter) {
        return carouselAdapter.filteredItems;
    }

    public static List setFilteredItems(CarouselAdapter carouselAdapter, List list) {
        carouselAdapter.filteredItems = list;
        return list;
    }

    public static List getItems(CarouselAdapter carouselAdapter) {
        return carouselAdapter.items;
    }

    public static List setItems(CarouselAdapter carouselAdapter, List list) {
        carouselAdapter.items = list;
        return list;
    }

    /**
     * Returns a bitmap a quarter taller than the input, with the original on top and its bottom
     * quarter flipped below it. For a 200x400 input, reflectiveHeight is 100 and the result is
     * 200x500. The input is not recycled here.
     */
    private Bitmap createReflection(Bitmap bm) {

        if (bm == null) {
            return null;
        }

        int w = bm.getWidth();
        int h = bm.getHeight();

        Matrix m = new Matrix();

        m.preScale(1, -1);

        int reflectiveHeight = h / 4;

        Bitmap reflection = Bitmap.createBitmap(bm, 0, h - reflectiveHeight, w,
                reflectiveHeight, m, false);
        Bitmap bitmapWithReflection = Bitmap.createBitmap(w, (h + reflectiveHeight),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(bm, 0, 0, null);
        Paint defaultPaint = new Paint();
        canvas.drawRect(0, h, w, h, defaultPaint);

        canvas.drawBitmap(reflection, 0, h, null);

        Paint paint = new Paint();
        // The gradient runs from alpha 0x70 at the seam to fully transparent at the bottom; with
        // DST_IN only its alpha is applied, so the mirrored strip fades out.
        LinearGradient shader = new LinearGradient(0, h,
                0, bitmapWithReflection.getHeight() + 0,
                0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, h, w, bitmapWithReflection.getHeight() + 0, paint);

        return bitmapWithReflection;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<BitmapSource> tempList = new ArrayList<BitmapSource>();
                // On the first call after the items are set, filteredItems captures the current
                // items. Later calls search that same list, not the last filtered result.
                if (filteredItems == null) filteredItems = items;

                // A null query returns the full snapshot. Otherwise a description matches if it
                // contains the query, ignoring case, so an empty query keeps every item and "pump"
                // matches "Water Pump".
                if (charSequence != null) {
                    if (filteredItems != null && filteredItems.size() > 0) {
                        for (final BitmapSource g : filteredItems) {
                            if (g.getDescription().toLowerCase()
                                    .contains(charSequence.toString().toLowerCase()))
                                tempList.add(g);
                        }
                    }
                    filterResults.values = tempList;
                } else {
                    filterResults.values = filteredItems;
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces items with the result and leaves filteredItems as the full list, so
                // getItem and getView then wrap around only the matches.
                setItems(CarouselAdapter.this, (ArrayList<BitmapSource>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }

    public CarouselAdapter(Context context, List<BitmapSource> items, int cardWidth, int cardHeight, int cardSpacing) {
        this.context = context;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.items = items;
        this.cardSpacing = cardSpacing;
    }

    @Override
    public int getCount() {
        // Reported as Integer.MAX_VALUE so the list scrolls without end; the other methods map
        // positions back with modulo.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // With 3 items, position 7 maps to 7 % 3 = 1; with no items, null is returned before any
        // modulo by zero.
        int realPos = position;
        if (items.size() == 0) {
            return null;
        } else if (position >= items.size()) {
            realPos = position % items.size();
        }
        return items.get(realPos);
    }

    @Override
    public long getItemId(int position) {
        // The id is the folded index, so every pass over the list reuses ids 0 to size-1.
        int realPos = position;
        if (items.size() == 0) {
            return 0;
        } else if (position >= items.size()) {
            realPos = position % items.size();
        }
        return realPos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // With no items, a placeholder drawable with the text "empty doc" is shown instead.
        if (items.size() == 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_connection_failed);
            Bitmap reflectedBitmap = createReflection(bitmap);
            bitmap.recycle();

            return new CarouselViewItem(context, reflectedBitmap, "empty doc", cardSpacing, cardWidth, cardHeight);
        }
        int realPos = position;
        if (position >= items.size()) {
            realPos = position % items.size();
        }
        // A fresh bitmap is decoded on every call and recycled once its reflected copy exists; the
        // null check covers sources that fail to decode.
        Bitmap bitmap = items.get(realPos).loadBitmap(context);
        Bitmap reflectedBitmap = createReflection(bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return new CarouselViewItem(context, reflectedBitmap, items.get(realPos).getDescription(), cardSpacing, cardWidth, cardHeight);
    }

    /**
     * Clearing filteredItems makes the next filter call take its snapshot from the new list.
     */
    public void updateItems(List<BitmapSource> items) {
        this.items = items;
        this.filteredItems = null;
        notifyDataSetChanged();
    }

    /**
     * Scale halves with each step of distance: 0 gives 1, 1 or -1 gives 0.5, and 2 gives 0.25.
     */
    public float getScaleForDistance(boolean isSelected, int distance) {
        return Math.max(0, 1 / ((float) Math.pow(2, Math.abs(distance))));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
