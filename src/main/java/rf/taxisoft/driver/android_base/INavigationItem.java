package rf.taxisoft.driver.android_base;

import android.view.View;

import rf.taxisoft.driver.android_base.views.ScreenHeader;

abstract public class INavigationItem extends FixedFragment implements IBackHandler {

  public static final int VIEW_MODE_NOT_SUPPORT = -1;

  protected void refreshHeader() {

    // Before attach, or after detach, there is no context and the app cannot be reached, so the
    // refresh is skipped.
    if(getContext() == null)
      return;

    TaxiSoftApp app = TaxiSoftApp.getApp(this);

    app.getMainNavigationController().refreshHeader(this);
  }

  public void back() {
    TaxiSoftApp app = TaxiSoftApp.getApp(this);

    app.getMainNavigationController().handleBack();
  }

  /**
   * -1 means the screen has no view modes. The default setViewMode ignores its argument.
   */
  public int getViewMode() { return VIEW_MODE_NOT_SUPPORT; }

  public void setViewMode(int mode) { }

  public boolean holdsTheme() {
    return false;
  }

  public String getTitle() {
    return null;
  }

  /**
   * Text shown in the header row; defaults to the plain {@link #getTitle()}, override to
   * render styled text.
   */
  public CharSequence headerTitle() {
    return getTitle();
  }

  public View getTitleBarView() {
    return null;
  }

  /**
   * Extra control in the header row, or {@code null} by default.
   */
  public ScreenHeader.Action headerAction() {
    return null;
  }

  /**
   * True if this screen is a step deeper than a root screen.
   */
  public boolean headerNested() {
    return false;
  }
}
