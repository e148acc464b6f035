package com.selrara.fiinote.leftmenu;

import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Keeps the countdown text and confirm button in step with the time picker.
 */
final class AlarmTimeChangedListener implements TimePicker.OnTimeChangedListener {
    final LeftMenuState alarmState;

    AlarmTimeChangedListener(LeftMenuState quickLaunchStateSolidAlarmMenu) {
        alarmState = quickLaunchStateSolidAlarmMenu;
    }

    public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Picking the current hour and minute clears the countdown and disables confirm, unless the alarm's day is to come.
        if (hour == hourOfDay && min == minute && alarmState.nextTime() <= System.currentTimeMillis()) {
            alarmState.countdownText.setText("");
            alarmState.confirmButton.setEnabled(false);
        } else {
            // Seconds are set to 0, but milliseconds keep their current value. So t is seldom
            // exactly 0; then confirm stays only for a day to come.
            cal.set(year, month, day, hourOfDay, minute, 0);
            long t = cal.getTime().getTime() - System.currentTimeMillis();
            if (t != 0) {
                if (t > 0) {
                    alarmState.showCountdown(t);
                } else {
                    // A time already past today counts toward tomorrow. At 10:30:45, picking 10:00
                    // gives t ≈ -1,845,000 ms, so the countdown is 86,400,000 - 1,845,000 =
                    // 84,555,000 ms, about 23 h 29 min.
                    alarmState.showCountdown(86400000 + t);
                }
            } else {
                alarmState.countdownText.setText("");
            }
            alarmState.confirmButton.setEnabled(t != 0 || alarmState.nextTime() > System.currentTimeMillis());
        }
        // Runs after every change, including the cleared case.
        alarmState.refresh();
    }
}
