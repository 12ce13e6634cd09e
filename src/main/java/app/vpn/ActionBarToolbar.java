/*
 * Builds a custom action bar from an inflated layout: a title, a navigation button and an action
 * button that stays hidden until setActionButton shows it, all colored from theme attributes. All
 * three constructors lead into initViews, which finds the child views, applies the resolved
 * background and text colors and wires the navigation button. A navigation tap is first offered to
 * the hosting activity's onOptionsItemSelected as a stub item carrying the home id. Only when the
 * activity declines does the toolbar navigate up itself. setActionButton can be called after
 * construction and returns the toolbar for chaining.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public final class ActionBarToolbar extends FrameLayout {

  /**
   * Every constructor calls initViews right after super, so the child view fields are set once
   * construction returns, provided the layout defines their ids.
   */
  public ActionBarToolbar(final Context context) {
    super(context);
    initViews();
  }

  public ActionBarToolbar(
      final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ActionBarToolbar(
      final Context context,
      final AttributeSet attrs,
      final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Found in initViews and made visible only through setActionButton.
   */
  private ImageButton actionButton;

  /**
   * Public so callers can adjust the navigation button directly; initViews sets its click handler
   * and removes it on television.
   */
  public ImageButton navButton;

  public TextView titleView;

  /**
   * Sets the help drawable as the icon, the string resource as the accessibility content
   * description, and the listener, then makes the button visible; returns this so calls can be
   * chained.
   */
  public final ActionBarToolbar setActionButton(
      final int stringRes,
      final boolean colored,
      final View.OnClickListener clickListener) {
    this.actionButton.setImageResource(R.drawable.button_help);
    this.actionButton.setContentDescription(getResources().getString(stringRes));
    this.actionButton.setOnClickListener(clickListener);
    ViewHelper.setVisibleOrGone(this.actionButton, true);
    return this;
  }

  /**
   * Minimal menu item handed to onOptionsItemSelected, so an activity that handles the home item
   * id treats a tap on the navigation button like the standard Up button. Only getItemId carries
   * data; the other getters return zero, false or null.
   */
  static final class StubMenuItem implements MenuItem {
    private StubMenuItem() {
    }

    @Override
    public final int getItemId() {
      return android.R.id.home;
    }

    @Override
    public final int getGroupId() {
      return 0;
    }

    @Override
    public final int getOrder() {
      return 0;
    }

    /**
     * This and every other setter that returns a MenuItem returns null instead of the item, so
     * code receiving this item must not chain setter calls.
     */
    @Override
    public final MenuItem setTitle(final int title) {
      return null;
    }

    @Override
    public final MenuItem setTitle(final CharSequence title) {
      return null;
    }

    @Override
    public final CharSequence getTitle() {
      return null;
    }

    @Override
    public final MenuItem setTitleCondensed(final CharSequence title) {
      return null;
    }

    @Override
    public final CharSequence getTitleCondensed() {
      return null;
    }

    @Override
    public final MenuItem setIcon(final int iconRes) {
      return null;
    }

    @Override
    public final MenuItem setIcon(final Drawable icon) {
      return null;
    }

    @Override
    public final Drawable getIcon() {
      return null;
    }

    @Override
    public final MenuItem setIntent(final Intent intent) {
      return null;
    }

    @Override
    public final Intent getIntent() {
      return null;
    }

    @Override
    public final MenuItem setShortcut(final char c, final char c1) {
      return null;
    }

    @Override
    public final MenuItem setNumericShortcut(final char c) {
      return null;
    }

    @Override
    public final char getNumericShortcut() {
      return 0;
    }

    @Override
    public final MenuItem setAlphabeticShortcut(final char c) {
      return null;
    }

    @Override
    public final char getAlphabeticShortcut() {
      return 0;
    }

    @Override
    public final MenuItem setCheckable(final boolean checkable) {
      return null;
    }

    @Override
    public final boolean isCheckable() {
      return false;
    }

    @Override
    public final MenuItem setChecked(final boolean checked) {
      return null;
    }

    @Override
    public final boolean isChecked() {
      return false;
    }

    @Override
    public final MenuItem setVisible(final boolean visible) {
      return null;
    }

    @Override
    public final boolean isVisible() {
      return false;
    }

    @Override
    public final MenuItem setEnabled(final boolean enabled) {
      return null;
    }

    @Override
    public final boolean isEnabled() {
      return false;
    }

    @Override
    public final boolean hasSubMenu() {
      return false;
    }

    @Override
    public final SubMenu getSubMenu() {
      return null;
    }

    @Override
    public final ContextMenu.ContextMenuInfo getMenuInfo() {
      return null;
    }

    @Override
    public final void setShowAsAction(final int actionEnum) {
    }

    @Override
    public final MenuItem setShowAsActionFlags(final int actionEnum) {
      return null;
    }

    @Override
    public final MenuItem setActionView(final int resId) {
      return null;
    }

    @Override
    public final MenuItem setActionView(final View view) {
      return null;
    }

    @Override
    public final View getActionView() {
      return null;
    }

    @Override
    public final MenuItem setActionProvider(final ActionProvider actionProvider) {
      return null;
    }

    @Override
    public final ActionProvider getActionProvider() {
      return null;
    }

    @Override
    public final boolean expandActionView() {
      return false;
    }

    @Override
    public final boolean collapseActionView() {
      return false;
    }

    @Override
    public final boolean isActionViewExpanded() {
      return false;
    }

    @Override
    public final MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener menuItemClickListener) {
      return null;
    }

    @Override
    public final MenuItem setOnActionExpandListener(final OnActionExpandListener onActionExpandListener) {
      return null;
    }
  }

  /**
   * Runs once per instance from a constructor and reads theme attributes through the view's
   * context, so the theme of that context decides the colors.
   */
  private void initViews() {
    // Inflates with this as the root, so the layout's views become children of the toolbar and can
    // be found with findViewById below.
    inflate(getContext(), R.layout.actionbar_toolbar, this);

    this.titleView = findViewById(R.id.toolbar_title);
    this.actionButton = findViewById(R.id.toolbar_action_button);
    this.navButton = findViewById(R.id.nav_button);

    // resolve theme attribs
    final ColorStateList bkgColor =
        ResourceUtils.resolveColorStateList(getContext(), 0, R.attr.ZactionBarBackgroundColor);
    // Falls back to 0, a fully transparent color, when the theme does not define the attribute;
    // the text color below falls back the same way.
    final int bkgInt = bkgColor != null ? bkgColor.getDefaultColor() : 0;

    final ColorStateList textColor =
        ResourceUtils.resolveColorStateList(getContext(), 0, R.attr.ZactionBarTextColor);
    final int textInt = textColor != null ? textColor.getDefaultColor() : 0;

    // set resolved colors
    setBackgroundColor(bkgInt);
    this.titleView.setTextColor(textInt);

    // setup nav listener for nav button
    final ActionBarToolbar toolbar = this;
    // The handler captures the toolbar, not the activity, and fetches the activity from the
    // toolbar's context on each tap.
    this.navButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(final View view) {
            // This cast throws ClassCastException unless the toolbar's context is an Activity
            // itself.
            final Activity activity = (Activity) toolbar.getContext();
            // A true result means the activity handled the home item, and nothing else happens.
            if (!activity.onOptionsItemSelected(new StubMenuItem())) {
              // An embedded activity asks its parent to navigate up on its behalf; a top-level one
              // navigates up directly.
              final Activity parentActivity = activity.getParent();
              if (parentActivity == null) {
                activity.onNavigateUp();
              } else {
                parentActivity.onNavigateUpFromChild(activity);
              }
              // After the up navigation, activities of the EolBaseActivity type also get their
              // navigate hook called.
              if (activity instanceof EolBaseActivity) {
                final EolBaseActivity eolActivity = (EolBaseActivity) activity;
                final EolBaseActivity.NavigationAction action =
                    EolBaseActivity.NavigationAction.NAVIGATE_UP;
                eolActivity.navigate();
              }
            }
          }
        });

    // hide nav button for TV
    if (PermissionChecker.isTelevision(getContext())) {
      // On television the navigation button is taken out of the layout; its listener stays
      // attached, but a gone view receives no taps.
      this.navButton.setVisibility(View.GONE);
    }
  }
}
