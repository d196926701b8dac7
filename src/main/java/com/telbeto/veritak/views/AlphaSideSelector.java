/*
 * A vertical strip of letters (# and A–Z) beside a ListView whose adapter implements
 * SectionIndexer. setListView copies the adapter's section labels. onDraw uses them to draw
 * available letters in black and the rest in the hint color. On touch, the Y position picks a
 * letter, a toast shows it, and the list jumps to the matching section.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;

public class AlphaSideSelector extends View {
    private ListView listView;
    private Paint textPaint;
    private Paint hintPaint;
    private Paint dividerPaint;
    private String[] sectionLabels;
    /**
     * The strip always shows these 27 symbols in this order; both drawing and touch divide the
     * height by their count.
     */
    public static char[] LETTERS = {'#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    Toast toast = null;
    String lastLetter = "";

    public AlphaSideSelector(Context context)

    {
        super(context);
        init();

    }

    public AlphaSideSelector(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public AlphaSideSelector(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Leaves 10 px unused at the bottom, and both drawing and touch mapping use this height.
     */
    private int getPaddedHeight() {
        return getHeight() - 10;
    }

    private void init() {
        setBackgroundColor(getContext().getResources().getColor(R.color.hintcolor));
        textPaint = new Paint();
        textPaint.setColor(getContext().getResources().getColor(R.color.black));
        textPaint.setTextSize(25);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        hintPaint = new Paint();
        hintPaint.setColor(getContext().getResources().getColor(R.color.chatblack));
        hintPaint.setTextSize(25);
        hintPaint.setTextAlign(Paint.Align.CENTER);

        dividerPaint = new Paint();
        dividerPaint.setColor(getContext().getResources().getColor(R.color.black));

    }

    /**
     * While a toast is still showing, only its text is updated, so dragging across letters does
     * not queue new toasts.
     */
    void showToast(String display) {
        if (toast == null || !toast.getView().isShown()) {
            toast = Toast.makeText(getContext(), lastLetter, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = li.inflate(R.layout.alpha_slide_tost, null);
            TextView textView = (TextView) v.findViewById(R.id.toast_msg);
            textView.setText(display);

            toast.setView(v);
            toast.show();
        } else {
            TextView textView = (TextView) toast.getView().findViewById(R.id.toast_msg);
            textView.setText(display);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter gets an equal slot. For example, a height of 280 gives 270 / 27 = 10 px, so
        // letter i has its baseline at (i + 1) * 10 and a divider 10 / 3 px below it.
        float increment = (float) getPaddedHeight() / LETTERS.length;

        float xPos = getMeasuredWidth() / 2;


        for (int i = 0; i < LETTERS.length; i++) {
            boolean containsAlphabet = false;
            if (sectionLabels != null) {
                for (String character : sectionLabels) {
                    if (character.equalsIgnoreCase(String.valueOf(LETTERS[i]))) {
                        containsAlphabet = true;
                    }
                }
            }
            if (containsAlphabet) {
                canvas.drawText(String.valueOf(LETTERS[i]), xPos, (i * increment) + increment, textPaint);
            } else {
                canvas.drawText(String.valueOf(LETTERS[i]), xPos, (i * increment) + increment, hintPaint);
            }

            canvas.drawLine(0, (i * increment) + increment + increment / 3, getWidth(), (i * increment) + increment + increment / 3, dividerPaint);
        }
        super.onDraw(canvas);
    }

    private SectionIndexer indexer = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method returns true even without a usable list, so this view consumes every touch.
        super.onTouchEvent(event);
        if (listView == null)
            return true;
        if (listView.getAdapter() == null)
            return true;
        if (!(listView.getAdapter() instanceof SectionIndexer))
            return true;
        if (sectionLabels == null)
            return true;
        int i = (int) event.getY();
        // Maps Y to a letter slot. For example, y = 135 with a padded height of 270 gives 135 /
        // 270 * 27 = 13.5, which truncates to 13, the letter M.
        float idx = (i / (float) getPaddedHeight()) * LETTERS.length;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (indexer == null)
                indexer = (SectionIndexer) listView.getAdapter();


            // Touches above the strip or in the bottom padding fall outside 0–26 and are ignored.
            if ((int) idx < 0 || (int) idx >= LETTERS.length)
                return true;


            // The toast is refreshed only when the letter changes during a drag.
            if (!lastLetter.equalsIgnoreCase(String.valueOf(LETTERS[(int) idx]))) {
                lastLetter = String.valueOf(LETTERS[(int) idx]);
                showToast(lastLetter);
            }

            boolean containsAlphabet = false;
            for (int k = 0; k < sectionLabels.length && !containsAlphabet; k++) {
                if (sectionLabels[k].equalsIgnoreCase(String.valueOf(LETTERS[(int) idx]))) {
                    containsAlphabet = true;
                    // idx changes from a slot in LETTERS to the index of the matching adapter
                    // section.
                    idx = k;
                }
            }
            if (containsAlphabet) {

                // The section index is clamped to the adapter's current section count before the
                // position is looked up.
                if (idx >= indexer.getSections().length)
                    idx = indexer.getSections().length - 1;
                else if (idx <= 0)
                    idx = 0;

                int position = indexer.getPositionForSection((int) idx);
                // If the adapter reports no position, the list is not scrolled.
                if (position == -1)
                    return true;
                listView.setSelection(position);
            }
        }


        return true;
    }

    /**
     * Section labels are read only here, so the list's adapter must already be set and implement
     * SectionIndexer. Later changes to the adapter's sections are not seen until this method is
     * called again.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
        if (this.listView == null)
            return;
        if (this.listView.getAdapter() == null)
            return;
        if (!(this.listView.getAdapter() instanceof SectionIndexer))
            return;
        indexer = (SectionIndexer) listView.getAdapter();

        Object[] sections = indexer.getSections();
        if (sections != null) {

            sectionLabels = new String[sections.length];

            for (int k = 0; k < sections.length; k++) {
                sectionLabels[k] = sections[k].toString();

            }
        }
    }


}
