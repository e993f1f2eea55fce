package de.sylalix.sylalix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a letter index along its right edge. The letters are the sections of the
 * adapter's SectionIndexer; touching one scrolls to the first row of that section.
 */
public class IndexableListView extends ListView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barWidth = 24 * density;
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * The adapter set on the list, unwrapped from the header and footer wrapper, or null when it
     * is no SectionIndexer.
     */
    public SectionIndexer getSectionIndexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer indexer = getSectionIndexer();
        Object[] sections = indexer != null ? indexer.getSections() : null;
        return sections != null ? sections : new Object[0];
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Object[] sections = getSections();
        if (sections.length == 0) {
            return;
        }
        float left = getWidth() - barWidth;
        canvas.drawRect(left, 0, getWidth(), getHeight(), barPaint);
        float step = getHeight() / (float) sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i].toString(), left + barWidth / 2, step * i + (step + textPaint.getTextSize()) / 2, textPaint);
        }
    }

    /**
     * A touch on the bar selects the section under the finger; every other touch scrolls the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = getSections();
        if (sections.length == 0 || event.getX() < getWidth() - barWidth) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int section = (int) (event.getY() / getHeight() * sections.length);
            section = Math.max(0, Math.min(section, sections.length - 1));
            setSelection(getHeaderViewsCount() + getSectionIndexer().getPositionForSection(section));
        }
        return true;
    }
}
