package br.com.jalbetro.onmobile.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.HomeActivity;

/**
 * The ActionBarCompat builds an action bar inside the wrapped activity's layout, with an optional
 * home button, a title or logo, and buttons for the enabled items of the activity's options menu.
 */
public class ActionBarCompat {

    // Variables
    protected Activity activity;
    protected boolean homeEnabled;
    protected boolean menuEnabled;

    protected ActionBarCompat(Activity wrapped) {
        activity = wrapped;
    }

    public static ActionBarCompat wrap(Activity wrapped) {
        return new ActionBarCompat(wrapped);
    }

    /**
     * The back key is always consumed, even when goHome does nothing, so the activity's default
     * back handling never runs for it.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }

        return false;
    }

    /**
     * Does nothing until setActionBar has enabled the home button, or when already on the home
     * screen. CLEAR_TOP finishes any activities above an existing HomeActivity instead of stacking
     * a new one.
     */
    public void goHome() {

        if (!homeEnabled)
            return;

        if (activity instanceof HomeActivity)
            return;

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * The activity fills a fresh menu through its own onCreatePanelMenu. Only enabled items
     * get a button, in menu order. Without the action bar view, nothing is added.
     */
    public void addMenuButtons(Bundle savedInstanceState) {

        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.isEnabled())
                addMenuItemButton(item);
        }

    }

    /**
     * Null when no home button was added, since only addActionButton assigns this id.
     */
    public ImageButton getHomeButton() {
        return (ImageButton) activity.findViewById(R.id.actionbar_compat_home_button);
    }

    /**
     * Inflates the default menu items into the given menu when the menu is enabled.
     */
    public boolean addDefaultMenuItems(Menu menu) {

        if (menuEnabled) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.default_menu_items, menu);
        }

        // Always returns false, whether or not items were inflated.
        return false;
    }

    /**
     * Builds the action bar: an optional home button, then the title, or the logo followed by an
     * empty view filling the remaining space when no title is given.
     *
     * @param title          The String to set in the title slot, or null to show the logo.
     * @param showHomeButton Whether a home button is added.
     * @param showMenuButton Whether the default menu items are inflated.
     */
    public void setActionBar(CharSequence title, boolean showHomeButton, boolean showMenuButton) {

        ViewGroup actionBar = getActionBarView();

        if (null == actionBar)
            return;

        // These flags are set only after the null check, so without an action bar view they keep
        // their previous values.
        homeEnabled = showHomeButton;
        this.menuEnabled = showMenuButton;

        // Layout Params:
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 gives this view all remaining width, pushing later menu buttons
        // to the right edge.
        weight.weight = 1.0f;

        // On click listener
        View.OnClickListener homeOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goHome();
            }
        };

        // The home button comes first, with its separator after it.
        if (showHomeButton) {
            // Home button
            addActionButton(R.drawable.ic_home, R.string.app_name,
                    homeOnClickListener, true);
        }

        if (title != null) {
            // Text style view
            TextView titleObj = new TextView(activity, null, R.attr.actionbarCompatTextStyle);
            titleObj.setId(R.id.actionbar_compat_text);
            titleObj.setLayoutParams(weight);
            titleObj.setText(title);

            actionBar.addView(titleObj);

        } else {
            // ImageView style view:
            ImageButton logo = new ImageButton(activity, null, R.attr.actionbarCompatLogoStyle);

            // The logo goes home only when the home button is enabled. Otherwise it gets no
            // listener.
            if (showHomeButton)
                logo.setOnClickListener(homeOnClickListener);

            actionBar.addView(logo);

            // Empty view used to fill layout
            View empty = new View(activity);
            empty.setLayoutParams(weight);
            actionBar.addView(empty);
        }

    }

    /**
     * Sets the specified String in the ActionBar's "title slot."
     *
     * @param title The String to set in the title slot.
     */
    public void setTitle(CharSequence title) {

        ViewGroup actionbarView = getActionBarView();

        if (actionbarView == null)
            return;

        // Does nothing when no view has this id.
        TextView titleObj = (TextView) actionbarView.findViewById(R.id.actionbar_compat_text);

        if (titleObj != null)
            titleObj.setText(title);

    }

    /**
     * Returns the root element of the ActionBarCompat view hierarchy.
     *
     * @return The root element, as a ViewGroup.
     */
    public ViewGroup getActionBarView() {
        return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }

    /**
     * Adds a "home" button to the ActionBarCompat's view hierarchy.
     * <p>
     * Also adds a separator element next to the button, to distinguish it from other ActionBarCompat
     * items.
     *
     * @param drawableId    - The ID of a resource file to use as the button's image.
     * @param descriptionId - The ID of a String to set as the image's description, for use with
     *                      accessibility.
     * @param clicker       - The view.OnClickListener to call when the button is clicked.
     * @param position      - true: separator after the button / false: separator before the button
     * @return The resultant button.
     */
    private View addActionButton(int drawableId, int descriptionId,
                                 View.OnClickListener clicker, boolean position) {

        // Get the root action bar layout
        ViewGroup actionBarRoot = getActionBarView();

        if (actionBarRoot == null)
            return null;

        // Add visual divider
        ImageView divider = new ImageView(activity, null, R.attr.actionbarCompatSeparatorStyle);
        // The divider is 2 pixels wide and spans the full bar height.
        divider.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT));

        // Add button to ActionBarCompat.
        ImageButton actionButton = new ImageButton(activity, null, R.attr.actionbarCompatButtonStyle);
        // Width equals the bar height, so buttons come out square. getDimension returns pixels as
        // a float and the cast truncates, so 48.75 becomes 48.
        actionButton.setLayoutParams(new ViewGroup.LayoutParams((int) activity.getResources()
                .getDimension(R.dimen.actionbar_compat_height), ViewGroup.LayoutParams.FILL_PARENT));
        actionButton.setImageResource(drawableId);
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        actionButton.setContentDescription(activity.getResources().getString(descriptionId));

        // Check if a click listener was added.
        if (clicker != null) {
            actionButton.setOnClickListener(clicker);
        }
        // Set ID to make sure its recognised as Home button
        actionButton.setId(R.id.actionbar_compat_home_button);

        // Check button position
        if (!position) {

            // Add separator before
            actionBarRoot.addView(divider);
        }

        // Add button
        actionBarRoot.addView(actionButton);

        if (position) {
            // Add separator after
            actionBarRoot.addView(divider);
        }

        return actionButton;

    }

    private View addMenuItemButton(final MenuItem item) {
        // Get the root action bar layout
        ViewGroup actionBarRoot = getActionBarView();

        if (actionBarRoot == null)
            return null;

        // Add visual divider
        ImageView divider = new ImageView(activity, null,
                R.attr.actionbarCompatSeparatorStyle);
        divider.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT));

        // Add button to ActionBarCompat.
        ImageButton MenuButton = new ImageButton(activity, null,
                R.attr.actionbarCompatButtonStyle);
        // The item id doubles as the view id, so the button can be looked up by menu item id.
        MenuButton.setId(item.getItemId());
        MenuButton.setLayoutParams(new ViewGroup.LayoutParams((int) activity.getResources()
                .getDimension(R.dimen.actionbar_compat_height),
                ViewGroup.LayoutParams.FILL_PARENT));
        MenuButton.setImageDrawable(item.getIcon());
        MenuButton.setScaleType(ImageView.ScaleType.CENTER);
        MenuButton.setContentDescription(item.getTitle());

        // Create Menu behavior
        MenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes the click through the activity's normal options-menu handling, as if
                // picked from the panel.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        });

        // Add separator before
        actionBarRoot.addView(divider);

        // Add button
        actionBarRoot.addView(MenuButton);

        return MenuButton;
    }

    /**
     * Only the key code is checked; the event is ignored.
     */
    public boolean isMenuKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MENU;
    }

}
