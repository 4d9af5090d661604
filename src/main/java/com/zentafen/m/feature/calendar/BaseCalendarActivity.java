/*
 * Base screen for picking a pickup and drop-off range on a scrolling month calendar, with hour and
 * minute wheels run by a subclass-supplied BaseTimePicker. onCreate reads a PickDropCalendarBean
 * from the Intent, then init() wires the views, builds the month keys, creates the controller and
 * applies the bean's initial range. Day taps arrive through onDateRangeSelected and go to
 * applySelection. That method merges the chosen days with the controller's hour and minute
 * strings, pushes the range back to the controller and toggles the time wheels and confirm button.
 * Confirm checks the bean's limits, then the subclass's isSelectionValid, before closing.
 */
package com.zentafen.m.feature.calendar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SectionItemDecoration;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.andexert.calendarlistview.library.model.PickDropCalendarBean;
import com.zentafen.m.R;
import com.zentafen.m.common.base.BaseAppActivity;
import com.zentafen.m.feature.rentcar.RentCarTimeWheelLayout;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

public abstract class BaseCalendarActivity extends BaseAppActivity implements DatePickerController {

  /**
   * Month, day, hour and minute pattern offered to subclasses.
   */
  protected static final String dateFormat = "M月d日 HH:mm";


  protected TextView dateView;
  protected View confirmView;
  protected DayPickerView pickerView;

  protected Calendar startCalendar;
  protected Calendar endCalendar;

  /**
   * Bounds of the selectable window, taken in init() from getStartTime() and getEndTime().
   * startCalendar and endCalendar hold the chosen pickup and drop-off.
   */
  protected Calendar pickupCalendar;
  protected Calendar dropOffCalendar;

  /**
   * Chosen instants in epoch milliseconds. applySelection rewrites them and hands them to
   * controller.setRange.
   */
  protected long startMillis, endMillis;

  protected PickDropCalendarBean pickDropBean;

  /**
   * One "year-month" string per list position, matched in scrollToDate to find the month to scroll
   * to.
   */
  protected LinkedList<String> monthKeys;

  protected TextView suggestView;
  protected RentCarTimeWheelLayout pickupWheel;
  protected RentCarTimeWheelLayout dropOffWheel;
  protected Group timeGroup;

  /**
   * Supplied by createController() in init(). applySelection reads its hour and minute strings,
   * and onConfirmClick reads its pickup and drop-off millis.
   */
  protected BaseTimePicker controller;

  protected ValueAnimator animator;

  /**
   * Every calendar built here gets getDefaultTimeZone(), so a subclass overriding that method
   * moves these calendars into its zone.
   */
  protected Calendar createCalendar() {
    Calendar calendar = TimeUtil.getCalendar();
    calendar.setTimeZone(getDefaultTimeZone());
    return calendar;
  }

  protected abstract BaseTimePicker createController();

  @Override
  public int getMaxYear() {
    return 0;
  }

  @Override
  public PickDropCalendarBean getCalendarBean() {
    return pickDropBean;
  }

  @Override
  public void onDayOfMonthSelected(int year, int month, int day) {

  }

  private void onCloseClick(View closeView) {
    finish();
  }

  private void onConfirmClick(View confirmView) {
    // The confirm tap does nothing unless the adapter's isRangeSelected() holds and the controller
    // reports no pending change.
    if (pickerView.getAdapter() != null && pickerView.getAdapter().isRangeSelected() && !controller.isChanged()) {
      // 取车日期距离可选起始日期超过最大值
      int pickDuring = pickDropBean.getMaxPickUpDays();
      // A limit of 0 or less turns the check off. With a limit of 30, a pickup 31 days after the
      // window start shows the toast and keeps the screen open.
      if (pickDuring > 0 && TimeUtil.daysBetween(pickDropBean.getStartTime(),
          controller.pickupMillis, getDefaultTimeZone()) > pickDuring) {
        ToastUtil.show(R.string.calendar_car_confirm_marked_words_pickUpMaxSelectedSpace,
            String.valueOf(pickDuring));
        return;
      }

      // 取还车间隔超过最大值
      int maxHour = pickDropBean.getMaxHours();
      // Same pattern for the pickup-to-drop-off span, compared with getMaxHours(). Both checks use
      // one message resource, filled with their own limit.
      if (maxHour > 0 && TimeUtil.getDuration(controller.pickupMillis, controller.dropOffMillis) > maxHour) {
        ToastUtil.show(R.string.calendar_car_confirm_marked_words_pickUpMaxSelectedSpace,
            String.valueOf(maxHour));
        return;
      }

      // The subclass has the last word; a false result leaves the screen open.
      if (isSelectionValid()) {
        finish();
      }
    }
  }

  protected abstract boolean isSelectionValid();

  /**
   * 两个时间点的差值小于minMinutes分钟时提示并返回false
   */
  protected boolean checkMinDuration(long startTime, long endTime, int minMinutes) {
    // The 60L factor keeps the millisecond arithmetic in long. With minMinutes 30, the threshold
    // is 1,800,000 ms. An end before the start gives a negative span and also fails.
    long during = endTime - startTime;
    if (during < minMinutes * 60L * 1000L) {
      ToastUtil.show(R.string.calendar_car_confirm_marked_words, String.valueOf(minMinutes));
      return false;
    }
    return true;
  }

  /**
   * Builds 13 keys in "year-month" form with no zero padding, starting at the month of
   * getStartTime().
   * Starting at month 11 of year Y gives Y-11, Y-12, then Y+1-1 through Y+1-11.
   */
  protected void buildMonthKeys() {
    // With no bean, monthKeys stays null, and scrollToDate then returns without scrolling.
    if (pickDropBean == null) {
      return;
    }

    String monthKeyDateFormat = "yyyy-MM-dd";

    String firstDay = TimeUtil.format(pickDropBean.getStartTime(),
        monthKeyDateFormat, getDefaultTimeZone());

    // Parsing the zero-padded parts drops the padding: "2024-03-07" gives year 2024 and month 3,
    // matching the unpadded keys scrollToDate builds.
    String[] firstDayItems = firstDay.split("-");

    int firstYear = Integer.parseInt(firstDayItems[0]);
    int firstMonth = Integer.parseInt(firstDayItems[1]);

    monthKeys = new LinkedList<>();

    // Thirteen entries cross at most one year boundary, so a single counter for the following
    // year's months is enough.
    int lastYearMonth = 1;

    for (int i = 0; i < 13; i++) {
      if (firstMonth <= 12) {
        monthKeys.add(firstYear + "-" + firstMonth);
        firstMonth++;
      } else {
        int lastYear = firstYear + 1;
        monthKeys.add(lastYear + "-" + lastYearMonth);
        lastYearMonth++;
      }
    }
  }

  protected TimeZone getDefaultTimeZone() {
    return TimeZone.getDefault();
  }

  protected void scrollToDate(long millis) {
    // Does nothing until init() has built the month keys and the picker has a layout manager.
    if (monthKeys == null || pickerView == null || pickerView.getLayoutManager() == null) {
      return;
    }

    Calendar calendar = Calendar.getInstance(getDefaultTimeZone());
    calendar.setTimeInMillis(millis);

    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    // The key uses the same unpadded "year-month" form as buildMonthKeys, so the index is the
    // month's list position.
    int index = monthKeys.indexOf(year + "-" + month);

    calendar.set(Calendar.DAY_OF_MONTH, 1);
    // Week row of the day, counting weeks from Sunday as DAY_OF_WEEK numbers Sunday 1. If the
    // month starts on Wednesday (4), day 10 gives ceil((10 + 3) / 7.0) = 2, the second row.
    int num = (int) Math.ceil((day + calendar.get(Calendar.DAY_OF_WEEK) - 1) / 7.0);
    // Each week row is taken as 49dp tall, so row 2 gives an offset of one 49dp row.
    int unit = DensityUtils.dp2px(49.0F);
    int offset = (num - 1) * unit;

    // A negative offset moves the month's item up by the rows above the target, bringing the
    // target week to the top.
    pickerView.scrollToPositionWithOffset(index, -offset);
  }

  protected void applySelection(Calendar start, Calendar end,
                                SimpleMonthAdapter.CalendarDay startItem, SimpleMonthAdapter.CalendarDay endItem) {
    // A null dateView means init() has not run yet.
    if (dateView == null) {
      return;
    }

    // Adapter items override the passed calendars. A missing end item clears end, meaning only a
    // start day has been picked.
    if (startItem != null) {
      start = startItem.getCalendar();

      if (endItem != null) {
        end = endItem.getCalendar();
      } else {
        end = null;
      }
    }

    // Without a start, neither the range nor the controller is touched.
    if (start == null) {
      return;
    }

    // With one shared object, the end time edits below would also change the start, so the end
    // gets its own copy.
    if (end == start) {
      end = (Calendar) start.clone();
    }

    // Seconds and milliseconds are zeroed so both instants land on whole minutes.
    start.set(Calendar.MILLISECOND, 0);
    start.set(Calendar.SECOND, 0);

    // The times come from the controller's wheel strings. An unparsable part becomes -1 and leaves
    // that field unchanged, so "09" and "30" give 09:30, while "x" and "30" change only the
    // minute.
    if (!TextUtils.isEmpty(controller.pickupHour)
        && !TextUtils.isEmpty(controller.pickupMinute)) {
      int hourOfDay = NumberUtils.parseInt(controller.pickupHour, -1);
      if (hourOfDay > -1) {
        start.set(Calendar.HOUR_OF_DAY, hourOfDay);
      }

      int minute = NumberUtils.parseInt(controller.pickupMinute, -1);
      if (minute > -1) {
        start.set(Calendar.MINUTE, minute);
      }
    }

    startMillis = start.getTimeInMillis();

    // Stays false when only a start is picked. endMillis then keeps its previous value, and
    // setRange is told no end exists.
    boolean hasEndTime = false;

    if (end != null) {
      end.set(Calendar.MILLISECOND, 0);
      end.set(Calendar.SECOND, 0);

      if (!TextUtils.isEmpty(controller.dropOffHour)
          && !TextUtils.isEmpty(controller.dropOffMinute)) {

        int hourOfDay = NumberUtils.parseInt(controller.dropOffHour, -1);
        if (hourOfDay > -1) {
          end.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }

        int minute = NumberUtils.parseInt(controller.dropOffMinute, -1);
        if (minute > -1) {
          end.set(Calendar.MINUTE, minute);
        }
      }

      endMillis = end.getTimeInMillis();

      hasEndTime = true;
    }

    // setRange is followed by init() so the controller works from the new range.
    if (controller != null) {
      controller.setRange(startMillis, endMillis, hasEndTime);
      controller.init();
    }

    // A complete range scrolls to the pickup month and shows the time wheels. Confirm stays
    // disabled until an end day exists.
    if (hasEndTime) {
      scrollToDate(start.getTimeInMillis());

      timeGroup.setVisibility(View.VISIBLE);
      confirmView.setEnabled(true);
    } else {
      timeGroup.setVisibility(View.GONE);
      confirmView.setEnabled(false);
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Replaces the default exit animation with the top-to-bottom close animation.
    overridePendingTransition(0, R.anim.activity_close_from_top_to_bottom);
  }

  /**
   * Requires pickDropBean and the content view to be set first. Month keys are built before
   * applySelection, which scrolls by them. The controller is created, bound and given a range
   * before applySelection, because that method reads its fields.
   */
  protected void init() {

    pickerView = findViewById(R.id.pickerView);
    pickerView.addItemDecoration(new SectionItemDecoration(this, true) {

      @Override
      public int getSectionCount() {
        return BaseCalendarActivity.this.getMonthCount();
      }

      // The header for a position is the month at that offset from getStartTime(); the header count
      // comes from getMonthCount().
      @Override
      public String getSectionTitle(int position) {
        Calendar calendar = createCalendar();
        calendar.setTimeInMillis(pickDropBean.getStartTime());
        calendar.add(Calendar.MONTH, position);
        return TimeUtil.format(calendar.getTimeInMillis(), "yyyy年MM月", getDefaultTimeZone());
      }
    });
    pickerView.setController(this);

    dateView = findViewById(R.id.pickupDropOffDateTv);
    confirmView = findViewById(R.id.confirm);

    startCalendar = createCalendar();
    // The initial selection is the bean's pickup and drop-off times.
    startMillis = pickDropBean.getPickUpTime();
    startCalendar.setTimeInMillis(startMillis);

    endCalendar = createCalendar();
    endMillis = pickDropBean.getDropOffTime();
    endCalendar.setTimeInMillis(endMillis);

    pickupCalendar = createCalendar();
    pickupCalendar.setTimeInMillis(pickDropBean.getStartTime());

    dropOffCalendar = createCalendar();
    dropOffCalendar.setTimeInMillis(pickDropBean.getEndTime());

    // Needs the bean from onCreate, since the keys start at its getStartTime().
    buildMonthKeys();

    suggestView = findViewById(R.id.suggestTv);
    pickupWheel = findViewById(R.id.pickupWheelLayout);
    dropOffWheel = findViewById(R.id.dropOffWheelLayout);
    timeGroup = findViewById(R.id.timeGroup);

    // Views are looked up before this so the controller can be bound to them right away.
    controller = createController();

    controller.bindViews(dateView, suggestView);
    controller.bindWheels(pickupWheel, dropOffWheel);

    controller.setRange(startMillis, endMillis, true);
    controller.init();

    // Passing null items makes applySelection use the two calendars just built.
    applySelection(startCalendar, endCalendar, null, null);

    findViewById(R.id.closeIv).setOnClickListener(this::onCloseClick);
    confirmView.setOnClickListener(this::onConfirmClick);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // init() reads this bean directly, so the launching Intent must carry it under "data".
    pickDropBean = (PickDropCalendarBean) intent.getParcelableExtra("data");

    StatusBarUtils.setStatusBarColor(this,
        ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_green_f5f6f8),
        50);
    setContentView(R.layout.dialog_rent_car_calendar);
    init();
  }

  @Override
  public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selection) {
    // Any exception from applySelection is printed and swallowed, leaving whatever state it had
    // reached on screen.
    try {
      applySelection(null, null, selection.getFirst(), selection.getLast());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public SimpleMonthAdapter createAdapter(Context context, DatePickerController dateController,
                                     TypedArray typedArray) {
    return new RentCarSimpleMonthAdapter(context, dateController, typedArray);
  }

  @Override public int getMonthCount() {
    // Both ends go through a calendar in this class's zone before being handed to
    // TimeUtil.monthsBetween.
    Calendar calendar = createCalendar();
    calendar.setTimeInMillis(pickDropBean.getStartTime());
    Date startTime = calendar.getTime();

    calendar.setTimeInMillis(pickDropBean.getEndTime());
    Date endTime = calendar.getTime();

    // The month count is inclusive: start and end in the same month give 1.
    return TimeUtil.monthsBetween(startTime, endTime, getDefaultTimeZone()) + 1;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stops any running animation so it does not outlive the screen.
    if (animator != null) {
      animator.cancel();
    }

    // Empties the adapter's list of selected day millis as the screen is destroyed.
    if (pickerView != null && pickerView.getAdapter() != null) {
      pickerView.getAdapter().getSelectedMillis().clear();
    }
  }
}
