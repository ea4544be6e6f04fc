/*
 * Runs a settings screen where each of three account items (Foursquare, Google, Flickr) toggles
 * between logging in and logging out. A click while logged out starts that service's
 * authorization, either through startActivityForResult or a loader. A click while logged in clears
 * the stored credential, sends an analytics event and retitles the item. Activity results come
 * back through onActivityResult, which routes them by request code to per-service handlers; these
 * store tokens through the connector classes and refresh only the matching item. Flickr takes
 * three steps: a pre-task loader fetches an authorization URL, a web view activity returns a
 * verifier, and a post-task loader turns it into a token and user id. Each loader step shows a
 * progress dialog under its own tag and later dismisses it by that tag.
 */
package jp.f.dev.android.photomapviewer.setting;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixtaren.android.nativeoauth.FoursquareCancelException;
import com.ixtaren.android.nativeoauth.FoursquareDenyException;
import com.ixtaren.android.nativeoauth.FoursquareInvalidRequestException;
import com.ixtaren.android.nativeoauth.FoursquareOAuth;
import com.ixtaren.android.nativeoauth.FoursquareOAuthException;
import com.ixtaren.android.nativeoauth.FoursquareUnsupportedVersionException;
import com.ixtaren.android.nativeoauth.model.AccessTokenResponse;
import com.ixtaren.android.nativeoauth.model.AuthCodeResponse;
import com.google.android.gms.common.AccountPicker;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

import java.io.IOException;

import jp.f.dev.android.photomapviewer.BuildConfig;
import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.sns.FlickrConnector;
import jp.f.dev.android.photomapviewer.sns.FlickrOAuthPostTaskLoader;
import jp.f.dev.android.photomapviewer.sns.FlickrOAuthPreTaskLoader;
import jp.f.dev.android.photomapviewer.sns.FlickrOAuthWebViewActivity;
import jp.f.dev.android.photomapviewer.sns.FoursquareConnector;
import jp.f.dev.android.photomapviewer.sns.FoursquareRawOauthWebViewActivity;
import jp.f.dev.android.photomapviewer.sns.GooglePlusConnector;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.NetworkUtil;
import jp.f.dev.android.photomapviewer.view.CycleProgressDialogFragment;

/**
 * The title and summary of each login item are rebuilt from the connector's stored login state
 * after every change, so the screen reflects saved credentials rather than keeping its own copy.
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat {
    private static final String TAG = SettingsPreferenceFragment.class.getSimpleName();

    /**
     * Each tag identifies the progress dialog of one Flickr loader step in the fragment manager.
     * The show and dismiss calls for a step must use the same tag, or the dismiss lookup finds
     * nothing and the dialog stays up.
     */
    private static final String DIALOG_PRE_TASK_TAG = "pre_task";
    private static final String DIALOG_POST_TASK_TAG = "post_task";

    /**
     * onActivityResult routes results by these codes, so they must stay distinct from one another;
     * any code not listed here goes to the superclass.
     */
    private static final int REQUEST_CODE_FSQ_CONNECT = 200;
    private static final int REQUEST_CODE_FSQ_TOKEN_EXCHANGE = 201;
    private static final int REQUEST_CODE_FSQ_RAW_OAUTH = 202;
    private static final int REQUEST_CODE_PICK_GOOGLE_ACCOUNT_REQUEST = 300;
    private static final int REQUEST_CODE_GOOGLE_AUTHENTICATE = 301;
    private static final int REQUEST_CODE_FLICKR_OAUTH_START = 400;

    /**
     * restartLoader with an existing id discards the loader held under it, so the two Flickr steps
     * need separate ids to keep the pre-task loader from replacing the post-task one.
     */
    private static final int LOADER_ID_FLICKR_OAUTH_PRE_TASK = 1000;
    private static final int LOADER_ID_FLICKR_OAUTH_POST_TASK = 1001;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // The XML has to be inflated before the findPreference calls below, since they look up
        // items created here and would return null otherwise.
        addPreferencesFromResource(R.xml.settings_preference);

        // Foursquare
        Preference fsqPref =
                findPreference(getString(R.string.preference_ui_key_foursquare_login));
        fsqPref.setOnPreferenceClickListener(new FoursquareOnPreferenceClickListener());
        // The icon comes from an installed app looked up by package name; if that app is missing,
        // getApplicationIcon returns null and the item shows no icon.
        fsqPref.setIcon(getApplicationIcon("com.ixtaren.robin"));

        // Hide Google+ category unless Google login is enabled in the build
        Preference gpCategory = findPreference(getString(R.string.preference_category_ui_key_google_plus_login));
        // The whole Google category follows the build flag, and the item inside it is set from the
        // same flag below, so both appear or both stay hidden.
        gpCategory.setVisible(BuildConfig.GOOGLE_LOGIN);

        // Google+ Photos
        Preference gpPref =
                findPreference(getString(R.string.preference_ui_key_google_plus_login));
        gpPref.setVisible(BuildConfig.GOOGLE_LOGIN);
        gpPref.setOnPreferenceClickListener(new GooglePlusOnPreferenceClickListener());
        gpPref.setIcon(getApplicationIcon("com.google.android.apps.photos"));

        // Flickr
        Preference flickrPref =
                findPreference(getString(R.string.preference_ui_key_flickr_login));
        flickrPref.setOnPreferenceClickListener(new FlickrOnPreferenceClickListener());
        flickrPref.setIcon(getApplicationIcon("com.flickr.android"));

        // Sets the initial titles from credentials already saved, so a user who logged in during
        // an earlier session sees the logout wording right away.
        updatePreferenceUi();
    }

    @Nullable
    private Drawable getApplicationIcon(final String packageName) {
        Drawable icon = null;
        try {
            final PackageManager pm = requireContext().getPackageManager();
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, show empty icon
        }
        return icon;
    }

    /**
     * Set each UI item with current settings
     */
    private void updatePreferenceUi() {
        // Update each pane
        updateFoursquarePreferenceUi();
        // Each helper reads its own connector's login state and touches only its own item, so the
        // three calls are independent and their order does not matter.
        updateFlickrPreferenceUi();
        updateGooglePreferenceUi();
    }

    /**
     * Set FoursquarePreference UI
     */
    private void updateFoursquarePreferenceUi() {
        final Preference fsqPref =
                findPreference(getString(R.string.preference_ui_key_foursquare_login));
        // When logged in, the summary is cleared and only the logout title remains. When logged
        // out, the login summary explains the action.
        if (FoursquareConnector.isLoggedIn(getActivity())) {
            fsqPref.setTitle(R.string.settings_pref_item_title_foursquare_logout);
            fsqPref.setSummary(null);
        } else {
            fsqPref.setTitle(R.string.settings_pref_item_title_foursquare_login);
            fsqPref.setSummary(R.string.settings_pref_item_summary_foursquare_login);
        }
    }

    /**
     * Set GooglePreference UI
     */
    private void updateGooglePreferenceUi() {
        final Preference gplusPref =
                findPreference(getString(R.string.preference_ui_key_google_plus_login));
        // getActivity() is passed straight to the connector here, so this runs only while the
        // fragment is attached to an activity.
        if (GooglePlusConnector.isLoggedIn(getActivity())) {
            gplusPref.setTitle(R.string.settings_pref_item_title_google_plus_logout);
            gplusPref.setSummary(null);
        } else {
            gplusPref.setTitle(R.string.settings_pref_item_title_google_plus_login);
            gplusPref.setSummary(R.string.settings_pref_item_summary_google_plus_login);
        }
    }

    /**
     * Set FlickrPreference UI
     */
    private void updateFlickrPreferenceUi() {
        final Preference prefFlickr =
                findPreference(getString(R.string.preference_ui_key_flickr_login));
        // Same pattern as the other two items: the Flickr login state decides between the logout
        // title with no summary and the login title with a summary.
        if (FlickrConnector.isLoggedIn(getActivity())) {
            prefFlickr.setTitle(R.string.settings_pref_item_title_flickr_logout);
            prefFlickr.setSummary(null);
        } else {
            prefFlickr.setTitle(R.string.settings_pref_item_title_flickr_login);
            prefFlickr.setSummary(R.string.settings_pref_item_summary_flickr_login);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // The request code decides which flow the result belongs to. Each handler receives the raw
        // resultCode and may receive a null Intent, and it must check the result itself.
        switch (requestCode) {
            case REQUEST_CODE_FSQ_CONNECT:
                onFsqCompleteConnect(resultCode, data);
                break;

            case REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
                onFsqCompleteTokenExchange(resultCode, data);
                break;

            case REQUEST_CODE_FSQ_RAW_OAUTH:
                onFsqRawOauthComplete(resultCode, data);
                break;

            case REQUEST_CODE_PICK_GOOGLE_ACCOUNT_REQUEST:
                onGoogleAccountPickedUp(resultCode, data);
                break;

            case REQUEST_CODE_GOOGLE_AUTHENTICATE:
                onGoogleAccountAuthenticate(resultCode, data);
                break;

            case REQUEST_CODE_FLICKR_OAUTH_START:
                onFlickrGotTokenVerifier(resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Google+ auth2 #4
     *
     * @param resultCode see results of user action
     * @param data       if #1 need to re-approve, need get again
     */
    private void onGoogleAccountAuthenticate(final int resultCode,
                                             @Nullable final Intent data) {
        // Reached after the user answers the re-approval screen that performGooglePicasaAuth
        // launched. On RESULT_OK the token is requested again with the returned account name,
        // which can loop until a token arrives. Any other result leaves the saved state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            final String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            performGooglePicasaAuth(name);
        }
    }

    /**
     * Google+ auth2 #3
     *
     * @param resultCode see results of user action
     * @param data       account name
     */
    private void onGoogleAccountPickedUp(final int resultCode, @Nullable final Intent data) {
        // On RESULT_OK the account chosen in the picker is read from the intent and used to
        // request a token. A cancelled picker leaves everything as it was.
        if (resultCode == Activity.RESULT_OK) {
            final String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            performGooglePicasaAuth(name);
        }
    }

    /**
     * Google+ auth2 #2
     *
     * @param accountName account name
     */
    private void performGooglePicasaAuth(final String accountName) {
        // Asks the system AccountManager for a token in the connector's scope for the named
        // account. The callback handles both outcomes the result bundle can carry: an intent that
        // needs user action, or the token itself.
        final AccountManager am = (AccountManager) getActivity().getSystemService(
                Activity.ACCOUNT_SERVICE);
        am.getAuthToken(
                GooglePlusConnector.getAccount(getActivity(), accountName),
                GooglePlusConnector.PICASA_OAUTH_SCOPE,
                null,
                getActivity(),
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(final AccountManagerFuture<Bundle> future) {
                        try {
                            final Bundle result = future.getResult();
                            // If the bundle holds an intent, the user must approve access first.
                            // Its result comes back as REQUEST_CODE_GOOGLE_AUTHENTICATE, and
                            // onGoogleAccountAuthenticate retries this same request.
                            if (result.containsKey(AccountManager.KEY_INTENT)) {
                                // Need user re-approve OAuth permission
                                final Intent intent =
                                        result.getParcelable(AccountManager.KEY_INTENT);
                                startActivityForResult(intent,
                                        REQUEST_CODE_GOOGLE_AUTHENTICATE);
                            } else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                // Complete access authorize
                                final String access =
                                        result.getString(AccountManager.KEY_AUTHTOKEN);
                                // The token and the account name are saved together before the
                                // item is refreshed, so the refresh already sees the logged-in
                                // state and shows the logout title.
                                GooglePlusConnector.setAccessToken(getActivity(),
                                        access);
                                GooglePlusConnector.setAccountName(getActivity(),
                                        accountName);

                                updateGooglePreferenceUi();

                                // Send logging information
                                AnalyticsUtil.sendEvent(getActivity(),
                                        "authentication",
                                        "complete",
                                        "google",
                                        null);
                            }
                        } catch (OperationCanceledException |
                                AuthenticatorException |
                                IOException e) {
                            // Token could not be obtained; leave the state unchanged
                        }
                    }
                },
                null);
    }

    /**
     * Foursquare auth2 #1
     *
     * @param clientCode code retrieved by OAuth flow
     */
    private void performTokenExchange(final String clientCode) {
        // Builds the library's exchange intent from the client id, client secret and the
        // authorization code. The resulting token comes back through onActivityResult as
        // REQUEST_CODE_FSQ_TOKEN_EXCHANGE.
        final Intent intent = FoursquareOAuth.getTokenExchangeIntent(getActivity(),
                FoursquareConnector.getClientId(getActivity()),
                FoursquareConnector.getClientSecret(getActivity()),
                clientCode);
        startActivityForResult(intent, REQUEST_CODE_FSQ_TOKEN_EXCHANGE);
    }

    /**
     * Foursquare auth2 #0
     *
     * @param resultCode see results of user action
     * @param data       if re-approve, need get again
     */
    private void onFsqCompleteConnect(final int resultCode, @Nullable final Intent data) {
        // The library turns the result code and intent into a response object. A null exception
        // means success, and only then is the code exchanged for a token.
        AuthCodeResponse code = FoursquareOAuth.getAuthCodeFromResult(resultCode, data);

        final Exception exception = code.getException();

        if (exception == null) {
            // Success.
            performTokenExchange(code.getCode());
        } else {
            // The exception types are tested in this order, and the first match picks the toast.
            // Every failure ends in a toast and saves nothing.
            if (exception instanceof FoursquareCancelException) {
                // Cancel by user
                Toast.makeText(getActivity(), R.string.toast_foursquare_access_canceled,
                        Toast.LENGTH_SHORT).show();
            } else if (exception instanceof FoursquareDenyException) {
                // Denied by user
                Toast.makeText(getActivity(), R.string.toast_foursquare_access_denied,
                        Toast.LENGTH_SHORT).show();
            } else if (exception instanceof FoursquareOAuthException) {
                // Authentication Failure
                String errorMessage = exception.getMessage();
                // The cast is safe here because the instanceof test just above matched this type.
                String errorCode = ((FoursquareOAuthException) exception).getErrorCode();
                // The message and the code are joined, so message "Bad request" with code "400"
                // shows "Bad request [400]".
                Toast.makeText(getActivity(), errorMessage + " [" + errorCode + "]",
                        Toast.LENGTH_SHORT).show();
            } else if (exception instanceof FoursquareUnsupportedVersionException) {
                // Outdated app version with unsupported API
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            } else if (exception instanceof FoursquareInvalidRequestException) {
                // Required field or invalid request.
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // Unknown error
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Foursquare auth2 #1
     *
     * @param resultCode see results of user action
     * @param data       session context
     */
    private void onFsqCompleteTokenExchange(final int resultCode, @Nullable final Intent data) {
        // Decodes the exchange result in the same way as the authorization step. Success is
        // signalled by a null exception rather than by the result code.
        AccessTokenResponse tokenResponse = FoursquareOAuth.getTokenFromResult(resultCode, data);

        final Exception exception = tokenResponse.getException();

        if (exception == null) {
            // Session context data about the user, used for calling the Web API.
            final String accessToken = tokenResponse.getAccessToken();

            // The token is stored before the item is refreshed, because the refresh re-reads the
            // login state from the connector.
            FoursquareConnector.setAccessToken(getActivity(), accessToken);

            updateFoursquarePreferenceUi();

            AnalyticsUtil.sendEvent(getActivity(),
                    "authentication",
                    "complete",
                    "foursquare", null);
        } else {
            // Only the library's OAuth exception carries an error code. Every other failure shows
            // just its message.
            if (exception instanceof FoursquareOAuthException) {
                // Authentication Failure
                String errorMessage = exception.getMessage();
                String errorCode = ((FoursquareOAuthException) exception).getErrorCode();
                Toast.makeText(getActivity(), errorMessage + " [" + errorCode + "]",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Unknown error
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Approve Foursquare OAuth
     *
     * @param resultCode see results of user action
     * @param data       session context
     */
    private void onFsqRawOauthComplete(final int resultCode, @Nullable final Intent data) {
        // RESULT_OK is the only success. Any other code, including the user backing out of the web
        // view, shows the long authentication-error toast and stores nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Get data
            final String accessToken = data.getStringExtra(FoursquareRawOauthWebViewActivity.BUNDLE_ACCESS_TOKEN);

            // Save it
            FoursquareConnector.setAccessToken(getActivity(), accessToken);

            // Update UI
            updateFoursquarePreferenceUi();

            // Tagged "foursquare_raw" to match the start event sent when this web view flow
            // begins, so start and completion can be paired.
            AnalyticsUtil.sendEvent(getActivity(),
                    "authentication",
                    "complete",
                    "foursquare_raw",
                    null);
        } else {
            Toast.makeText(getActivity(),
                    R.string.toast_authentication_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flick OAuth #2, 3
     *
     * @param resultCode see results of user action
     * @param data       fetch credential
     */
    private void onFlickrGotTokenVerifier(final int resultCode, @Nullable final Intent data) {
        // Only RESULT_OK continues to the token step. A cancelled web view gives no message and
        // leaves the credentials as they were.
        if (resultCode == Activity.RESULT_OK) {
            // The web view's result extras are handed to a new post-task loader as its args.
            // forceLoad starts the work at once instead of waiting for a start request.
            LoaderManager.getInstance(this).restartLoader(
                    LOADER_ID_FLICKR_OAUTH_POST_TASK,
                    data.getExtras(),
                    new LoaderManager.LoaderCallbacks<OAuth>() {
                        // A no-argument Handler binds to the looper of the thread that creates it.
                        // Here that is the thread running this result callback, so the posted
                        // dismissals run on that thread.
                        private static final String TAG = "FlickrOAuthPostTaskLoaderCallbacks";
                        private Handler mHandler = new Handler();

                        @Override
                        public Loader<OAuth> onCreateLoader(final int id, final Bundle args) {
                            // show loading dialog
                            DialogFragment dialogFragment = new CycleProgressDialogFragment();
                            // The dialog is registered under the post-task tag, which the dismiss
                            // runnables below look up.
                            dialogFragment.show(requireFragmentManager(), DIALOG_POST_TASK_TAG);
                            // get access token
                            return new FlickrOAuthPostTaskLoader(getActivity(),
                                    args);
                        }

                        @Override
                        public void onLoadFinished(final Loader<OAuth> loader, final OAuth oAuth) {
                            // hide loading dialog
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // getFragmentManager returns null once the fragment has left
                                    // its activity; in that case no dialog is looked up.
                                    final FragmentManager fm = getFragmentManager();
                                    if (fm != null) {
                                        final DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(DIALOG_POST_TASK_TAG);
                                        if (dialogFragment != null) {
                                            dialogFragment.dismiss();
                                        }
                                    }
                                }
                            });
                            // save result
                            if (oAuth == null) {
                                Toast.makeText(getActivity(),
                                        R.string.toast_authentication_error, Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }

                            // store access token and user id
                            saveFlickrCredentials(oAuth);

                            // send analytics data
                            AnalyticsUtil.sendEvent(getActivity(),
                                    "authentication",
                                    "complete",
                                    "flickr",
                                    null);

                            // update UI
                            updateFlickrPreferenceUi();
                        }

                        @Override
                        public void onLoaderReset(final Loader<OAuth> loader) {
                            // hide loading dialog
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getFragmentManager() != null) {
                                        final DialogFragment dialogFragment = (DialogFragment) requireFragmentManager().findFragmentByTag(DIALOG_POST_TASK_TAG);
                                        if (dialogFragment != null) {
                                            dialogFragment.dismiss();
                                        }
                                    }
                                }
                            });
                        }
                    }).forceLoad();
        }
    }

    /**
     * Reads the token, the token secret and the user id from the OAuth result and saves each
     * through the connector. The OAuth object must carry both a token and a user, since both are
     * used without a null check.
     */
    private void saveFlickrCredentials(@NonNull final OAuth oAuth) {
        final OAuthToken oAuthToken = oAuth.getToken();
        final User user = oAuth.getUser();
        final String token = oAuthToken.getOauthToken();
        final String secret = oAuthToken.getOauthTokenSecret();
        final String userId = user.getId();

        // save flickr access token
        FlickrConnector.setAccessToken(getActivity(), token);
        FlickrConnector.setTokenSecret(getActivity(), secret);
        FlickrConnector.setUserId(getActivity(), userId);
    }

    /**
     * Listener which confirmed Foursquare OAuth
     */
    private final class FoursquareOnPreferenceClickListener
            implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference pref) {
            // The login state chosen when the click happens decides the branch, so one click
            // either starts authorization or logs out, never both.
            if (!FoursquareConnector.isLoggedIn(getActivity())) {
                // If isn't logged in, use RAW OAuth

                // Send logging information
                AnalyticsUtil.sendEvent(getActivity(),
                        "authentication",
                        "start",
                        "foursquare_raw",
                        null);

                final Intent intent =
                        new Intent(getActivity(), FoursquareRawOauthWebViewActivity.class);

                // The web view activity gets the client id, client secret and redirect URL as
                // extras, so it can run the whole authorization and return only an access token.
                intent.putExtra(FoursquareRawOauthWebViewActivity.BUNDLE_CLIENT_ID,
                        FoursquareConnector.getClientId(getActivity()));
                intent.putExtra(FoursquareRawOauthWebViewActivity.BUNDLE_CLIENT_SECRET,
                        FoursquareConnector.getClientSecret(getActivity()));
                intent.putExtra(FoursquareRawOauthWebViewActivity.BUNDLE_REDIRECT_URI,
                        FoursquareConnector.REDIRECT_URL);

                // The result returns as REQUEST_CODE_FSQ_RAW_OAUTH and is handled by
                // onFsqRawOauthComplete.
                startActivityForResult(intent,
                        REQUEST_CODE_FSQ_RAW_OAUTH);
            } else {
                // Clear credential
                FoursquareConnector.clearCredential(getActivity());

                // Send logout information
                AnalyticsUtil.sendEvent(getActivity(),
                        "authentication",
                        "logout",
                        "foursquare", null);

                // After the credential is cleared, the refresh switches the item back to the login
                // title and summary.
                updateFoursquarePreferenceUi();
            }

            // Returning true marks the click as handled, so the preference takes no default action
            // of its own.
            return true;
        }
    }

    /**
     * Google Plus Photos OAuth start listener
     */
    private final class GooglePlusOnPreferenceClickListener
            implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference pref) {
            // Logged out starts with an account picker. Logged in clears the saved token and
            // account name through the connector.
            if (!GooglePlusConnector.isLoggedIn(getActivity())) {
                // If isn't logged in, let the user pick a Google account

                // Send logging information
                AnalyticsUtil.sendEvent(getActivity(),
                        "authentication",
                        "start",
                        "google",
                        null);

                // Only accounts of type "com.google" are offered. Because alwaysPromptForAccount
                // is false, the picker may skip its screen when only one such account exists.
                final Intent intent = AccountPicker.newChooseAccountIntent(
                        // Account selectedAccount
                        null,
                        // ArrayList<Account> allowableAccounts
                        null,
                        // String[] allowableAccountTypes
                        new String[]{"com.google"},
                        // boolean alwaysPromptForAccount
                        false,
                        // String descriptionOverrideText
                        null,
                        // String addAccountAuthTokenType
                        null,
                        // String[] addAccountRequiredFeatures
                        null,
                        // Bundle addAccountOptions
                        null);

                // The chosen account comes back as REQUEST_CODE_PICK_GOOGLE_ACCOUNT_REQUEST and
                // goes to onGoogleAccountPickedUp, which starts the token request.
                startActivityForResult(intent, REQUEST_CODE_PICK_GOOGLE_ACCOUNT_REQUEST);
            } else {
                // Clear credential
                GooglePlusConnector.clearCredential(getActivity());

                // Send logging information
                AnalyticsUtil.sendEvent(getActivity(),
                        "authentication",
                        "logout",
                        "google",
                        null);

                // After the credential is cleared, the refresh restores the login title and
                // summary.
                updateGooglePreferenceUi();
            }

            return true;
        }

    }

    /**
     * Starts Flickr authorization with the pre-task loader when logged out; when logged in, clears
     * the token, token secret and user id through the connector.
     */
    private final class FlickrOnPreferenceClickListener
            implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            if (!FlickrConnector.isLoggedIn(getActivity())) {
                // If isn't login, start OAuth flow
                final LoaderManager lm = LoaderManager.getInstance(SettingsPreferenceFragment.this);
                // restartLoader drops any earlier pre-task loader, so every click fetches a fresh
                // authorization URL. forceLoad at the end starts it at once.
                lm.restartLoader(LOADER_ID_FLICKR_OAUTH_PRE_TASK, null,
                        new LoaderManager.LoaderCallbacks<String>() {
                            private static final String TAG =
                                    "FlickrOAuthPreTaskLoaderCallbacks";
                            // Created when the callbacks object is constructed, on the thread
                            // handling the click, so the dismiss runnable is posted back to that
                            // thread.
                            private Handler mHandler = new Handler();

                            @Override
                            public Loader<String> onCreateLoader(final int id, final Bundle args) {
                                // With no network, the loader never loads, so no progress
                                // dialog is shown and no start event is sent. The user only sees
                                // the toast.
                                if (!NetworkUtil.isNetworkConnected(getActivity())) {
                                    Toast.makeText(getActivity(),
                                            R.string.toast_network_unavailable,
                                            Toast.LENGTH_SHORT).show();
                                    // onCreateLoader must still return a loader, so a bare one is
                                    // handed back with no work to do.
                                    return new Loader<>(getActivity());
                                } else {
                                    AnalyticsUtil.sendEvent(getActivity(),
                                            "authentication",
                                            "start",
                                            "flickr",
                                            null);

                                    // show loading status dialog
                                    DialogFragment dialogFragment = new CycleProgressDialogFragment();
                                    // The dialog is registered under the pre-task tag, which the
                                    // dismissal in onLoadFinished looks up.
                                    dialogFragment.show(requireFragmentManager(), DIALOG_PRE_TASK_TAG);
                                    // fetch OAuth authorize url
                                    return new FlickrOAuthPreTaskLoader(getActivity());
                                }
                            }

                            @Override
                            public void onLoadFinished(final Loader<String> loader,
                                                       final String data) {
                                // hide loading status dialog
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final FragmentManager fm = getFragmentManager();
                                        if (fm != null) {
                                            final DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(DIALOG_PRE_TASK_TAG);
                                            if (dialogFragment != null) {
                                                dialogFragment.dismiss();
                                            }
                                        }
                                    }
                                });

                                // A null URL means the pre-task failed. The dialog is still
                                // dismissed, but nothing else happens and no message is shown.
                                if (data != null) {
                                    // show OAuth authorization page in FlickrOAuthWebViewActivity
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Setting both the URL and an explicit class opens the
                                    // authorization page in the app's own web view. Its result,
                                    // sent as REQUEST_CODE_FLICKR_OAUTH_START, triggers the
                                    // post-task loader in onFlickrGotTokenVerifier.
                                    intent.setData(Uri.parse(data));
                                    intent.setClass(getActivity(),
                                            FlickrOAuthWebViewActivity.class);
                                    startActivityForResult(intent,
                                            REQUEST_CODE_FLICKR_OAUTH_START);
                                }
                            }

                            // This step holds no data that would need releasing when the loader is
                            // reset.
                            @Override
                            public void onLoaderReset(final Loader<String> loader) {

                            }
                        }
                ).forceLoad();
            } else {
                // Clear credential
                FlickrConnector.clearCredential(getActivity());

                // Send logging information
                AnalyticsUtil.sendEvent(getActivity(),
                        "authentication",
                        "logout",
                        "flickr",
                        null);

                // After the Flickr credentials are cleared, the refresh returns the item to its
                // login title and summary.
                updateFlickrPreferenceUi();
            }

            return true;
        }
    }
}
