/*
 * Groups the sessions by local calendar day, builds one selectable tab per distinct day and
 * filters the sessions by the selected tab. initialize runs inside the superclass constructor
 * before loadView, so the copied list and the sorted day keys exist when the tabs are built. Tabs
 * are added in _days order, so a child's index is also its day index. A click changes the
 * selection and notifies the header listener, which can then read getSessionsVisible.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

/**
 * Day filter over a list of sessions (each with a start date): one tab per day on which a session
 * starts. The sessions of the selected day (today when there are sessions today, else the first
 * day) are visible, in the order of the list.
 */
public class SessionsHeader extends CustomView implements View.OnClickListener
{
    /**
     * Like the other fields, this is set during the superclass constructor and has no initializer,
     * so it is not reset afterwards.
     */
    private ArrayList<ContainerBase> _sessions;
    /**
     * Local-midnight timestamps in ascending order, one per distinct day. Entry i belongs to child
     * view i.
     */
    private ArrayList<Long> _days;
    /**
     * Index into _days of the selected tab.
     */
    private int _dayIndex;
    private Listener _headerListener;

    public interface Listener
    {
        void sessionHeaderVisibleSessionsChanged(SessionsHeader sender);
    }

    //region Initialization
    public SessionsHeader(ArrayList<ContainerBase> sessions, Context context)
    {
        super(context, sessions);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);

        // The list is copied, so later changes to the caller's list leave the filter unchanged.
        // Every element is cast to ContainerSession below.
        _sessions = new ArrayList<ContainerBase>((ArrayList<ContainerBase>) data);

        // The TreeSet drops duplicate days and sorts them. For example, sessions at 9:00 and 14:00
        // on the 3rd and one on the 2nd give two keys, with the 2nd first.
        TreeSet<Long> days = new TreeSet<Long>();
        for (ContainerBase session : _sessions)
            days.add(dayOf(((ContainerSession) session).getStartsOn()));
        _days = new ArrayList<Long>(days);

        // indexOf returns -1 when there are no sessions today, and max turns that into 0, the
        // earliest day.
        _dayIndex = Math.max(0, _days.indexOf(dayOf(new Date())));
    }

    /**
     * Truncates to midnight in the default time zone, so any two dates on the same calendar day
     * give the same key.
     */
    private static long dayOf(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    //endregion

    //region View
    @Override
    protected void loadView()
    {
        super.loadView();

        setBackgroundColor(Styles.colorBackgroundAlternative1());

        for (Long day : _days)
        {
            TextView labelDay = new TextView(getContext());
            addView(labelDay);
            // Shows an abbreviated weekday and a numeric date without the year, formatted for the
            // device locale.
            labelDay.setText(DateUtils.formatDateTime(getContext(), day, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
            labelDay.setMaxLines(2);
            labelDay.setGravity(Gravity.CENTER);
            labelDay.setTypeface(Styles.fontName1());
            labelDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
            // The first matching state wins: selected tabs get color2 and all others the default
            // text colour. updateSelection switches between them through setSelected.
            labelDay.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[0] }, new int[] { Styles.color2(), Styles.colorTextDefault() }));
            labelDay.setOnClickListener(this);
        }

        // The tabs are added before this call, so the setFrame override lays them out.
        // updateSelection then marks the initial day.
        setFrame(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, Styles.heightDefault1()));
        updateSelection();
    }

    /**
     * The day tabs share the width equally.
     */
    @Override
    public void setFrame(Rect frame)
    {
        super.setFrame(frame);

        int count = getChildCount();
        for (int i = 0; i < count; i++)
            getChildAt(i).setLayoutParams(new Rect(i * frame.width() / count, 0, frame.width() / count, frame.height()).toLayoutParams());
    }

    private void updateSelection()
    {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == _dayIndex);
    }
    //endregion

    //region Properties
    public ArrayList<ContainerBase> getSessionsVisible()
    {
        ArrayList<ContainerBase> sessions = new ArrayList<ContainerBase>();

        for (ContainerBase session : _sessions)
        {
            // The Long from _days is unboxed, so the keys are compared by value. Sessions keep
            // their list order.
            if (dayOf(((ContainerSession) session).getStartsOn()) == _days.get(_dayIndex))
                sessions.add(session);
        }

        return sessions;
    }

    public void setHeaderListener(Listener listener)
    {
        _headerListener = listener;
    }
    //endregion

    @Override
    public void onClick(View view)
    {
        // Works as a day index because every child is a day tab, added in _days order.
        int index = indexOfChild(view);
        // Clicking the tab that is already selected changes nothing and sends no notification.
        if (index == _dayIndex)
            return;

        _dayIndex = index;
        updateSelection();

        if (_headerListener != null)
            _headerListener.sessionHeaderVisibleSessionsChanged(this);
    }
}
