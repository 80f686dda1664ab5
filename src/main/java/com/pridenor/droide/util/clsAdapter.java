/*
 * A list adapter that shows an ArrayList of arbitrary objects in a list view and tracks one
 * selected position. getView reuses or inflates the row layout. In default mode it writes the
 * item's toString into a TextView, which is either the row root or a child id, and colours that
 * view by whether the row is selected. It then passes the row to an optional OnGetViewListener,
 * which can restyle or replace it. add, addSelect, removeSelected, remove and setPos refresh the
 * list view; insert, clear, sort and sortcase do not, so a caller batching those must call
 * notifyDataSetChanged itself.
 */
package com.pridenor.droide.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class clsAdapter extends BaseAdapter {

    private LayoutInflater  nInflater;
    private Context         nContext;
    private int             nResLayout,
                            nResTextView,
                            nSelColor, nBGColor;
    private boolean         nDefault;
    private int             nSelectedPos;
    private ArrayList       nObject;
    private Comparator      nComp;
    private OnGetViewListener nListener = null;


    public clsAdapter(Context pContext, int pResLayout, int pResTextView, Object[] pObject, boolean pDefault, int pSelColor, int pBGColor) {
        // Arrays.asList gives a fixed-size list, so its elements are copied into a new ArrayList
        // that supports add and remove; the caller's array is not kept.
        doInit(pContext, pResLayout, pResTextView, new ArrayList(Arrays.asList(pObject)), pDefault, pSelColor, pBGColor);
    }

    public clsAdapter(Context pContext, int pResLayout, int pResTextView, ArrayList pObject, boolean pDefault, int pSelColor, int pBGColor) {
        // The caller's list is stored as is, so the adapter and caller share it; clsDialogFile
        // reads its own list directly.
        doInit(pContext, pResLayout, pResTextView, pObject, pDefault, pSelColor, pBGColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tText;

        if (convertView == null) {
            // Only new rows are inflated; attachToRoot is false because the list view adds the row
            // itself.
            convertView = nInflater.inflate(nResLayout, parent, false);
        }
        if (nDefault) {
            // A text view id of 0 means the inflated layout root must itself be the TextView.
            if (nResTextView !=0) {
                tText = (TextView) convertView.findViewById(nResTextView);
            }
            else {
                tText = (TextView) convertView;
            }
            tText.setText(nObject.get(position).toString());
            // The colour is reapplied on every bind because a recycled row may still carry the
            // selected colour; a colour value of 0 skips the call and leaves whatever background
            // the row had.
            if (position != nSelectedPos) {
                if (nBGColor!=0) tText.setBackgroundColor(nBGColor);
            }
            else {
                if (nSelColor!=0) tText.setBackgroundColor(nSelColor);
            }
        }
        // The listener sees the row after default binding, and its return value is the row the
        // list shows.
        return nListener != null ? nListener.onGetView(position, convertView, parent):convertView;
    }

    @Override
    public int getCount() {
        return nObject.size();
    }

    @Override
    public Object getItem(int position) {
        return nObject.get(position);
    }

    public Object getCurrentItem() {
        // Throws IndexOutOfBoundsException when the selection is outside the list, for example
        // position 0 of an empty list.
        return nObject.get(nSelectedPos);
    }

    public Object getLastItem() {
        return nObject.get(nObject.size()-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(Object pObject) {
        nObject.add(pObject);
        super.notifyDataSetChanged();
    }

    public void addSelect(Object pObject) {
        nObject.add(pObject);
        // The new item becomes the selection: with 3 items, adding a fourth selects position 3.
        nSelectedPos = nObject.size()-1;
        super.notifyDataSetChanged();
    }

    public void insert(Object pObject) {
        // Unlike add there is no refresh, so many inserts can be followed by one
        // notifyDataSetChanged.
        nObject.add(pObject);
    }

    public void removeSelected() {
        if (nSelectedPos !=-1) {
            nObject.remove(nSelectedPos);
            // The selection clamps to the new last index: removing selected index 4 of 5 items
            // selects 3. Removing the only item leaves -1, which the check above then rejects.
            nSelectedPos = Math.min(nObject.size() - 1, nSelectedPos);
            super.notifyDataSetChanged();
        }
    }

    public void remove(int pIndex) {
        if (pIndex >-1 && pIndex < nObject.size()) {
            nObject.remove(pIndex);
            // Removing an item before the selection shifts the selection down so the same item
            // stays selected. Removing the selected item keeps the index, which now points at the
            // following item. The floor of 0 lifts a -1 left by removeSelected.
            if (pIndex < nSelectedPos) nSelectedPos--;
            if (nSelectedPos <0) nSelectedPos=0;
            super.notifyDataSetChanged();
        }
    }

    public void clear() {
        // Neither the selection nor the list view is reset here.
        nObject.clear();
    }

    public void sort() {
        // nComp casts to String and compares ignoring case, so every item must be a String or the
        // sort throws ClassCastException.
        Collections.sort(nObject, nComp);
    }

    public void sortcase() {
        // Uses natural ordering, so the items must be mutually Comparable. For Strings this is
        // case-sensitive, with uppercase letters ordered before lowercase.
        java.util.Collections.sort(nObject);
    }

    public int getPos() {return nSelectedPos;}

    public void setPos(int pValue) {
        // No range check; getView and getCurrentItem use the value as given.
        nSelectedPos = pValue;
        super.notifyDataSetChanged();
    }

    private void doInit(Context pContext, int pResLayout, int pResTextView, ArrayList pObject, boolean pDefault, int pSelColor, int pBGColor) {
        nInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nContext = pContext;
        nDefault = pDefault;
        nResLayout = pResLayout;
        nResTextView = pResTextView;
        nBGColor = pBGColor;
        nSelColor = pSelColor;
        // The first row starts out selected.
        nSelectedPos = 0;
        nObject = pObject;

        nComp = new Comparator<String>() {
            public int compare(String pObj1, String pObj2) {
                return pObj1.compareToIgnoreCase(pObj2);
            }
        };
    }



    //interface for on get view listener
    public interface OnGetViewListener {
        View onGetView(int position, View convertView, ViewGroup parent);
    }

    //event for get view
    public void setOnGetViewListener(OnGetViewListener pListener) {
        nListener = pListener;
    }

}
