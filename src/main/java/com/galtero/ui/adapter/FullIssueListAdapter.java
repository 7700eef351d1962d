/*
 * Shows downloaded full issues as rows with a cover thumbnail, a name, a page count and a removal
 * checkbox. Checkbox states are kept per row position in mChecked, so a recycled row shows the
 * state of the position it is bound to. Every change is also passed to the owning
 * RemoveIssuesActivity through setRemovableState. ViewWrapper, stored in each row's tag, looks up
 * the row's child views on first use and caches them.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;

public class FullIssueListAdapter extends ArrayAdapter<FullIssueDownloadProcessor.FullIssueInfo> {
    /**
     * Cast to RemoveIssuesActivity whenever a checkbox changes, so the context given to the
     * constructor must be that activity.
     */
    private Context mParent;
    private int mViewId;
    /**
     * Positions never set read as false, so every box starts unchecked.
     */
    private SparseBooleanArray mChecked = new SparseBooleanArray();

    public FullIssueListAdapter(Context c, int textViewResourceId, ArrayList<FullIssueDownloadProcessor.FullIssueInfo> data) {
        super(c, textViewResourceId, data);
        mParent = c;
        mViewId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FullIssueDownloadProcessor.FullIssueInfo item = getItem(position);

        ViewWrapper viewWrapper;
        if ( v == null ) {
            LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mViewId, null);

            viewWrapper = new ViewWrapper(v);
            v.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper)v.getTag();
        }
        viewWrapper.getNameView().setText(item.name);
        viewWrapper.getNumPagesView().setText(Integer.toString(item.numpages) + " pages");
        // This runs before the new listener is attached. The previous listener is detached first so
        // that setting a recycled box does not report the previously bound position, and the box
        // shows this position's own choice.
        viewWrapper.getRemoveBox().setOnCheckedChangeListener(null);
        viewWrapper.getRemoveBox().setChecked(mChecked.get(position));
        // The listener below takes the row position from this tag, uses it as the key into
        // mChecked and passes it to the activity.
        viewWrapper.getRemoveBox().setTag(new Integer(position));
        viewWrapper.getRemoveBox().setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        RemoveIssuesActivity par = (RemoveIssuesActivity)mParent;
                        int pos = ((Integer)buttonView.getTag()).intValue();
                        mChecked.put(pos, isChecked);
                        par.setRemovableState(pos, isChecked);
                    }
                }
        );

        // The cover file is loaded, scaled to a width of 80 and the full-size source recycled;
        // when loading fails bm stays null, which clears any cover left on a recycled row.
        Bitmap sbm = BitmapHelper.loadFromFile(item.coverfilename);
        Bitmap bm = null;
        if (sbm != null) {
            bm = BitmapHelper.fitWidth(sbm, 80);
            sbm.recycle();
        }

        viewWrapper.getCoverView().setImageBitmap(bm);

        return v;
    }

    /**
     * Each getter runs findViewById on its first call and returns the cached view afterwards, so
     * each lookup happens once per inflated row.
     */
    private class ViewWrapper {

        private View mBase;
        private ImageView mCover;
        private TextView mName;
        private TextView mNumPages;
        CheckBox mRemove;

        public ViewWrapper(View base) {
            mBase = base;
        }

        public ImageView getCoverView() {
            if ( mCover == null ) {
                mCover = (ImageView)mBase.findViewById(R.id.coverThumb);
            }
            return mCover;
        }

        public TextView getNameView() {
            if ( mName == null ) {
                mName = (TextView)mBase.findViewById(R.id.issueName);
            }
            return mName;
        }

        public TextView getNumPagesView() {
            if ( mNumPages == null ) {
                mNumPages = (TextView)mBase.findViewById(R.id.numPages);
            }
            return mNumPages;
        }

        public CheckBox getRemoveBox() {
            if ( mRemove == null ) {
                mRemove = (CheckBox)mBase.findViewById(R.id.deleteMark);
            }
            return mRemove;
        }
    }

}
