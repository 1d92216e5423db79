/*
 * Runs an OAuth2 authorization-code flow inside an embedded WebView, then calls the service's REST
 * endpoints with the resulting token. getAuthorizationCode adds a WebView to the activity's
 * content view, loads a URL from getAuthorizationUrl that carries a random state, and catches the
 * redirect to pass the code to a listener. getAccessToken trades that code for a token, which
 * share and getProfile then send in their query strings. The _state field links the URL builder to
 * the redirect check, so it is set before the URL is built. Results come only through listener
 * callbacks, never as return values.
 */
package com.albeno;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class LinkedInHttpClient
{
    private static final String AMPERSAND = "&";
    private static final String QUESTION_MARK = "?";
    private static final String EQUALS = "=";
    /**
     * Scope values are joined with an already percent-encoded space rather than a literal one,
     * because the joined string is appended to the URL without further encoding.
     */
    private static final String SPACE = "%20";
    private static final String RESPONSE_TYPE_VALUE = "code";
    private static final String GRANT_TYPE = "authorization_code";

    private static final String RESPONSE_TYPE_PARAM = "response_type";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String STATE_PARAM = "state";
    private static final String REDIRECT_URI_PARAM = "redirect_uri";
    private static final String SECRET_KEY_PARAM = "client_secret";
    private static final String GRANT_TYPE_PARAM = "grant_type";
    private static final String SCOPE_PARAM = "scope";


    private static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth2/authorization";
    private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";
    private static final String SHARE_URL = "https://api.linkedin.com/v1/people/~/shares";
    private static final String PROFILE_URL = "https://api.linkedin.com/v1/people";

    /**
     * Random value sent with the authorization request and compared with the state parameter of
     * the redirect; each getAuthorizationCode call replaces it.
     */
    private String _state;
    /**
     * Holds the WebView only while an authorization is running; it is set to null once the
     * redirect is seen.
     */
    private WebView _webView;
    private LinkedInApplication _application;
    private Activity _activity;
    /**
     * The activity's content view, looked up once in the constructor; the authorization WebView is
     * added to it and removed from it.
     */
    private ViewGroup _viewGroup;

    public LinkedInHttpClient(LinkedInApplication application, Activity activity)
    {
        _application = application;

        _activity = activity;

        // android.R.id.content is the frame that holds the activity's own layout, and the WebView
        // is later placed in it with MATCH_PARENT in both directions.
        _viewGroup = _activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public void getAuthorizationCode(final LinkedInAuthorizationListener listener)
    {
        // A fresh UUID is made for each call, and getAuthorizationUrl reads it, so this must run
        // before the URL is built.
        _state = UUID.randomUUID().toString();

        _webView = new WebView(_activity);

        _viewGroup.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebViewClient client = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only URLs that start with the configured redirect URL end the flow. Any other
                // navigation is loaded into the same WebView, and returning true in both cases
                // stops the WebView's default handling.
                if (url.startsWith(_application.getRedirectURL()))
                {
                    // The WebView is detached before any listener call, so the view is gone
                    // whichever outcome follows. Each redirect triggers exactly one of onCancel,
                    // onSuccess or onFailure.
                    _viewGroup.removeView(_webView);

                    _webView = null;

                    Uri uri = Uri.parse(url);

                    String state = uri.getQueryParameter(STATE_PARAM);

                    // A missing or different state is reported as a failure without reading the
                    // code, for example when the redirect carries a state that is not the UUID
                    // stored in _state.
                    if (state != null && state.equals(_state))
                    {
                        String code = uri.getQueryParameter("code");

                        // A redirect with a matching state but no code parameter is treated as the
                        // user cancelling.
                        if (code == null)
                        {
                            listener.onCancel();
                        }
                        else
                        {
                            listener.onSuccess(code);
                        }
                    }
                    else
                    {
                        listener.onFailure("State does not match.");
                    }
                }
                else
                {
                    _webView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

            }
        };

        _webView.setWebViewClient(client);

        String url = getAuthorizationUrl();

        _webView.loadUrl(url);
    }

    /**
     * Sends the code from getAuthorizationCode to the token endpoint. Every parameter, the client
     * secret included, goes in the query string that getAccessTokenUrl builds.
     */
    public void getAccessToken(String authorizationCode, final LinkedInAccessListener listener)
    {
        String url = getAccessTokenUrl(authorizationCode);

        WebClient request = new WebClient(url, WebClient.Modes.Download, new IWebClientListener()
        {
            @Override
            public void onWebClientStarted(WebClient client)
            {

            }

            @Override
            public void onWebClientProgressChanged(WebClient client, Integer progress)
            {

            }

            @Override
            public void onWebClientCompleted(WebClient client, String data)
            {
                // Only 2xx responses are parsed; any other status is reported as "Unknown",
                // without the status code.
                if(client.getResponseCode() >= 200 && client.getResponseCode() < 300)
                {
                    try
                    {
                        JSONObject json = new JSONObject(data);

                        // Both fields are required. A missing expires_in stays 0, so a body such
                        // as {"access_token":"x"} still fails, and so does a zero or negative
                        // lifetime.
                        int expiresInSeconds = 0;

                        if(json.has("expires_in"))
                        {
                            expiresInSeconds = json.getInt("expires_in");
                        }

                        String accessToken = null;

                        if(json.has("access_token"))
                        {
                            accessToken = json.getString("access_token");
                        }

                        if(expiresInSeconds <= 0 || accessToken == null)
                        {
                            listener.onFailure("No access_token available or expired.");
                        }
                        else
                        {
                            listener.onSuccess(accessToken);
                        }
                    }
                    catch(Exception ex)
                    {
                        // Invalid JSON, or a field of the wrong type for getInt or getString, ends
                        // up here and reports the exception message.
                        listener.onFailure(ex.getMessage());
                    }

                }
                else
                {
                    listener.onFailure("Unknown");
                }
            }
        });

        request.execute();
    }

    /**
     * Builds a nested map that Gson serializes into the request body: visibility.code, an optional
     * comment and, when an image is set, a content object. The token goes in the query string.
     */
    public void share(LinkedInShare share, String accessToken, final LinkedInShareListener listener)
    {
        HashMap<String, Object> data = new HashMap<>();

        HashMap<String, String> visibility = new HashMap<>();

        data.put("visibility", visibility);

        // A visibility of 1 maps to "anyone"; every other value maps to "none".
        visibility.put("code", share.getVisibility() == 1 ? "anyone" : "none");

        // A null or empty comment is left out of the body rather than sent as an empty string.
        if(share.getComment() != null && share.getComment().length() > 0)
        {
            data.put("comment", share.getComment());
        }

        if(share.getImage() != null)
        {
            LinkedInShareImage image = share.getImage();

            HashMap<String, String> content = new HashMap<>();

            data.put("content", content);

            // The image URL is sent both as the submitted image and as the submitted link.
            content.put("submitted-image-url", image.getUrl());

            content.put("submitted-url", image.getUrl());

            if(image.getTitle() != null && image.getTitle().length() > 0)
            {
                content.put("title", image.getTitle());
            }

            if(image.getDescription() != null && image.getDescription().length() > 0)
            {
                content.put("description", image.getDescription());
            }
        }

        String url = SHARE_URL + "?oauth2_access_token="+accessToken;

        WebClient request = new WebClient(url, WebClient.Modes.Download, new IWebClientListener()
        {
            @Override
            public void onWebClientStarted(WebClient client)
            {

            }

            @Override
            public void onWebClientProgressChanged(WebClient client, Integer progress)
            {

            }

            @Override
            public void onWebClientCompleted(WebClient client, String data)
            {
                if(client.getResponseCode() >= 200 && client.getResponseCode() < 300)
                {
                    listener.onSuccess();
                }
                else
                {
                    // On failure only the HTTP status is passed on, as text, for example "401".
                    listener.onFailure(String.valueOf(client.getResponseCode()));
                }
            }
        });

        request.addHeader("Accept", "application/json");

        request.addHeader("Content-Type", "application/json");

        // The whole JSON text is added as one post value under an empty name.
        request.addPostData("", new Gson().toJson(data));

        request.setPostMethod(WebClient.PostMethods.ApplicationXWWWFormUrlencoded);

        request.execute();
    }

    public void getProfile(String accessToken, String[] fields, final LinkedInProfileListener listener)
    {
        // The requested fields go into the path selector. For example, fields {"id","headline"}
        // produce /~:(id,headline)?oauth2_access_token=<token>&format=json.
        String url = String.format(PROFILE_URL+"/~:(%s)?oauth2_access_token=%s&format=json", TextUtils.join(",", fields), accessToken);

        WebClient request = new WebClient(url, WebClient.Modes.Download, new IWebClientListener()
        {
            @Override
            public void onWebClientStarted(WebClient client)
            {

            }

            @Override
            public void onWebClientProgressChanged(WebClient client, Integer progress)
            {

            }

            @Override
            public void onWebClientCompleted(WebClient client, String data)
            {
                if(client.getResponseCode() >= 200 && client.getResponseCode() < 300)
                {
                    LinkedInProfile profile = null;

                    try
                    {
                        profile = new LinkedInProfile();

                        JSONObject jsonProfile = new JSONObject(data);

                        // Each top-level key of the response is copied into the profile's field
                        // map as the string that getString returns.
                        Iterator<String> keys = jsonProfile.keys();

                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            profile.getFields().put(key, jsonProfile.getString(key));
                        }
                    }
                    catch(Exception ex)
                    {
                        listener.onFailure(ex.getMessage());

                        // Returning here keeps onSuccess from also being called after a parse
                        // failure.
                        return;
                    }

                    listener.onSuccess(profile);
                }
                else
                {
                    listener.onFailure(String.valueOf(client.getResponseCode()));
                }
            }
        });

        request.execute();
    }

    /**
     * Produces the authorization URL from response_type=code, the client id, the current _state,
     * the percent-encoded redirect URL and the scopes joined with %20. Only the redirect URL is
     * encoded; every other value is appended as it is.
     */
    private String getAuthorizationUrl()
    {
        StringBuilder builder = new StringBuilder(AUTHORIZATION_URL);

        builder.append(QUESTION_MARK);

        builder.append(RESPONSE_TYPE_PARAM);

        builder.append(EQUALS);

        builder.append(RESPONSE_TYPE_VALUE);

        builder.append(AMPERSAND);

        builder.append(CLIENT_ID_PARAM);

        builder.append(EQUALS);

        builder.append(_application.getClientId());

        builder.append(AMPERSAND);

        builder.append(STATE_PARAM);

        builder.append(EQUALS);

        builder.append(_state);

        builder.append(AMPERSAND);

        builder.append(REDIRECT_URI_PARAM);

        builder.append(EQUALS);

        builder.append(Uri.encode(_application.getRedirectURL()));

        builder.append(AMPERSAND);

        builder.append(SCOPE_PARAM);

        builder.append(EQUALS);

        builder.append(TextUtils.join(SPACE, _application.getGrantedAccess()));

        return builder.toString();
    }

    /**
     * Produces the token URL from the grant type, the given code, the client id, the encoded
     * redirect URL and the client secret. Both builders read the redirect URL from the
     * application, so the token request repeats the value sent for authorization.
     */
    private String getAccessTokenUrl(String authorizationCode)
    {
        StringBuilder builder = new StringBuilder(ACCESS_TOKEN_URL);

        builder.append(QUESTION_MARK);

        builder.append(GRANT_TYPE_PARAM);

        builder.append(EQUALS);

        builder.append(GRANT_TYPE);

        builder.append(AMPERSAND);

        builder.append("code");

        builder.append(EQUALS);

        builder.append(authorizationCode);

        builder.append(AMPERSAND);

        builder.append(CLIENT_ID_PARAM);

        builder.append(EQUALS);

        builder.append(_application.getClientId());

        builder.append(AMPERSAND);

        builder.append(REDIRECT_URI_PARAM);

        builder.append(EQUALS);

        builder.append(Uri.encode(_application.getRedirectURL()));

        builder.append(AMPERSAND);

        builder.append(SECRET_KEY_PARAM);

        builder.append(EQUALS);

        builder.append(_application.getClientSecret());

        return builder.toString();
    }
}
