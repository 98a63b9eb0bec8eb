/*
 * Holds the int ids of the data-binding variables used in the app's layouts, one public constant
 * per variable name. The names are sorted alphabetically and numbered upward from 0, with no gaps,
 * up to 32. Bindings use these ids to tell which variable changed when they are notified.
 */
package com.prilavik.one;

/** Ids of the data-binding variables of the app's layouts, as the data-binding compiler generates them. */
public class BR {
  /**
   * Notifying with 0 means every property changed, so the named variables start at 1.
   */
  public static final int _all = 0;
  public static final int acceptListener = 1;
  public static final int actor = 2;
  public static final int actorSelectedListener = 3;
  public static final int cancelListener = 4;
  public static final int channel = 5;
  public static final int clickHandler = 6;
  public static final int clickListener = 7;
  public static final int contentVisible = 8;
  public static final int createdByDate = 9;
  public static final int createdByTitle = 10;
  public static final int errorVisible = 11;
  public static final int fingerprintEnabled = 12;
  public static final int fingerprintVisible = 13;
  public static final int handlers = 14;
  public static final int hasImage = 15;
  public static final int hasLastMessage = 16;
  public static final int imageClickListener = 17;
  public static final int imageLoading = 18;
  public static final int imageOnly = 19;
  public static final int isFollowUp = 20;
  public static final int isUnread = 21;
  public static final int loading = 22;
  public static final int loadingText = 23;
  public static final int retryListener = 24;
  public static final int selectable = 25;
  public static final int senderName = 26;
  public static final int setting = 27;
  public static final int showMessageIndicator = 28;
  public static final int terms = 29;
  public static final int text = 30;
  public static final int timestamp = 31;
  /**
   * The numbers follow the alphabetical order of the names, so code should refer to the constant
   * names rather than to the numbers.
   */
  public static final int viewModel = 32;
}
