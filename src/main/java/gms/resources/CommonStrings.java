/*
 * Holds named int constants in two groups, Play services and sign-in, as static final fields read
 * directly by name.
 */
package gms.resources;

public final class CommonStrings {

	/*
	 * Play services strings
	 */
	public static final int common_google_play_services_enable_button;
	/**
	 * Fields with no initializer are blank finals, and Java requires the static block below to
	 * assign each one exactly once, or compilation fails.
	 */
	public static final int common_google_play_services_enable_text;
	public static final int common_google_play_services_enable_title;
	public static final int common_google_play_services_install_button;
	public static final int common_google_play_services_install_text_phone;
	public static final int common_google_play_services_install_text_tablet;
	public static final int common_google_play_services_install_title;
	/**
	 * An initializer made of a constant expression makes this a compile-time constant, so javac
	 * copies its value into the classes that use it, and changing it means recompiling them.
	 */
	public static final int common_google_play_services_notification_ticker = 2131623999;
	public static final int common_google_play_services_unknown_issue;
	public static final int common_google_play_services_unsupported_text;
	public static final int common_google_play_services_unsupported_title;
	public static final int common_google_play_services_update_button;
	public static final int common_google_play_services_update_text;
	public static final int common_google_play_services_update_title;
	public static final int common_google_play_services_updating_text;
	public static final int common_google_play_services_updating_title;
	public static final int common_google_play_services_wear_update_text;
	public static final int common_open_on_phone = 2131624009;

	/*
	 * Sign in strings
	 */
	public static final int common_signin_button_text = 2131624010;
	public static final int common_signin_button_text_long = 2131624011;

	static {
		// Runs once, when the class is initialized and before any of these fields is read. Values
		// set here are not compile-time constants, so callers read them at run time and cannot use
		// them as switch case labels.
		common_google_play_services_enable_button = 2131623992;
		common_google_play_services_enable_text = 2131623993;
		common_google_play_services_enable_title = 2131623994;
		common_google_play_services_install_button = 2131623995;
		common_google_play_services_install_text_phone = 2131623996;
		common_google_play_services_install_text_tablet = 2131623997;
		common_google_play_services_install_title = 2131623998;
		common_google_play_services_unknown_issue = 2131624000;
		common_google_play_services_unsupported_text = 2131624001;
		common_google_play_services_unsupported_title = 2131624002;
		common_google_play_services_update_button = 2131624003;
		common_google_play_services_update_text = 2131624004;
		common_google_play_services_update_title = 2131624005;
		common_google_play_services_updating_text = 2131624006;
		common_google_play_services_updating_title = 2131624007;
		common_google_play_services_wear_update_text = 2131624008;
	}

}
