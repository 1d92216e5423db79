/*
 * Keeps at most one request in flight, held in _requestCurrent. Adding to the model's request
 * collection calls sendNext() through the collection listener. The web client's completion
 * callback turns the answer into an FTResponse, and complete() moves the request to the completed
 * collection and starts the next one. While decoding, the converter calls back into
 * createMessageForClassIdentifier to build response objects by name from RequestClasses.
 */
package com.alsator.p865.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestContainer;
import com.alsator.p865.valueObjects.RequestEvent;
import com.alsator.p865.valueObjects.RequestEvents;
import com.alsator.p865.valueObjects.RequestGames;
import com.alsator.p865.valueObjects.RequestLike;
import com.alsator.p865.valueObjects.RequestLikes;
import com.alsator.p865.valueObjects.RequestList;
import com.alsator.p865.valueObjects.RequestLogin;
import com.alsator.p865.valueObjects.RequestPassword;
import com.alsator.p865.valueObjects.RequestRegister;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestShares;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUserUpdate;
import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;

import java.nio.file.Files;

import jalredor.FTMessage;
import jalredor.FTMessageConverter;
import jalredor.FTMessageConverterDataSource;
import jalredor.FTResponse;

/**
 * Sends the requests added to Model.getRequests() to the backend, one at a time in order. A
 * message is posted as the form field "message" (encrypted JSON) and the answer is a message too;
 * a RequestResource is a plain download of "resources/&lt;hash.extension&gt;" to its path. When done,
 * on the main thread, the request gets its response (null when the server can't be reached), leaves
 * getRequests() and then enters getCompletedRequests().
 */
public class RequestHandler extends BaseHandler implements IWebClientListener, FTMessageConverterDataSource {

    //region "Constructors / Destructor"
    public RequestHandler() {
        // One converter serves both directions: it encrypts outgoing messages with the interface
        // key and asks this handler, its data source, for the objects to fill when decoding.
        _converter = new FTMessageConverter();
        _converter.setEncryptionKey(Globals.interfaceEncryptionKey());
        _converter.setDataSource(this);
        // Once registered, every add to the request collection reaches
        // observableCollectionDidAddObject, which starts sending.
        _model.getRequests().addListener(this);
    }

    @Override
    public void dispose() {
        // With _requestCurrent cleared, a late onWebClientCompleted returns early, and a posted
        // failure runnable fails its identity check and skips complete().
        _model.getRequests().removeListener(this);
        _requestCurrent = null;
        super.dispose();
    }
    //endregion "Constructors / Destructor"

    //region "Private"
    private void sendNext() {
        // A request is already in flight; later ones wait until complete() clears _requestCurrent
        // and calls sendNext() again.
        if (_requestCurrent != null) {
            return;
        }
        // Takes the first RequestBase in collection order; items of other types are skipped and
        // stay in the collection.
        for (Object item : _model.getRequests()) {
            if (item instanceof RequestBase) {
                _requestCurrent = (RequestBase) item;
                break;
            }
        }
        if (_requestCurrent == null) {
            return;
        }
        final RequestBase request = _requestCurrent;
        // Missing user and project ids come from the model's current user and project before the
        // message is built, so they are part of the encoded message.
        if (request.getUserId() == null) {
            request.setUserId(_model.getUser().getUserId());
        }
        if (request.getProjectId() == null) {
            request.setProjectId(_model.getProject().getProjectId());
        }
        WebClient client;
        try {
            if (request instanceof RequestResource) {
                RequestResource resource = (RequestResource) request;
                client = new WebClient(Globals.interfaceSchemeWithSubdomain() + "resources/" + resource.getHashWithExtension(), WebClient.Modes.Download, this);
                client.setFile(resource.getDownloadPath());
            } else {
                if (request instanceof RequestResourceUpload) {
                    RequestResourceUpload upload = (RequestResourceUpload) request;
                    String name = upload.getUploadPath().getName();
                    // Takes the text after the last dot, so "a.b.png" gives "png"; a name without
                    // a dot gets "jpg".
                    upload.setExtension(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg");
                    // The whole file is read into memory and base64-encoded without line breaks; a
                    // read failure lands in the catch below.
                    upload.setData(Base64.encodeToString(Files.readAllBytes(upload.getUploadPath().toPath()), Base64.NO_WRAP));
                }
                // Message requests post to the base URL itself; the encrypted request text is the
                // only form field.
                client = new WebClient(Globals.interfaceSchemeWithSubdomain(), WebClient.Modes.Download, this);
                client.addPostData("message", _converter.convertMessageToString(request));
            }
        } catch (Exception e) {
            // A request that can't be sent completes without a response, after the current
            // notification.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Completes only if this request is still the current one.
                    if (_requestCurrent == request) {
                        complete(request, null);
                    }
                }
            });
            return;
        }
        client.execute();
    }

    private void complete(RequestBase request, FTResponse response) {
        // The response is set before the request moves, so listeners of the completed collection
        // see it already filled.
        request.setResponse(response);
        // Must be cleared before sendNext(), or sendNext() would return at once and the queue
        // would stall.
        _requestCurrent = null;
        _model.getRequests().remove(request);
        _model.getCompletedRequests().add(request);
        sendNext();
    }
    //endregion "Private"

    //region "Callbacks"
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {
        // Adds to collections other than the request collection don't start sending.
        super.observableCollectionDidAddObject(collection, item);

        if (collection == _model.getRequests()) {
            sendNext();
        }
    }

    /**
     * Start and progress notifications are ignored; only completion matters.
     */
    @Override
    public void onWebClientStarted(WebClient client) {
    }

    @Override
    public void onWebClientProgressChanged(WebClient client, Integer progress) {
    }

    @Override
    public void onWebClientCompleted(WebClient client, String data) {
        // An answer that arrives with no current request is dropped.
        RequestBase request = _requestCurrent;
        if (request == null) {
            return;
        }
        FTResponse response = null;
        if (request instanceof RequestResource) {
            // A response code above 0 means the server answered. 200 maps to status 0 and any
            // other code is kept, so 404 gives status 404. A code of 0 or below leaves the
            // response null.
            if (client.getResponseCode() > 0) {
                response = new FTResponse();
                response.setStatusCode(client.getResponseCode() == 200 ? 0 : client.getResponseCode());
            }
        } else if (client.getResponseCode() == 200) {
            try {
                response = (FTResponse) _converter.convertStringToMessage(data, FTResponse.class);
            } catch (Exception e) {
                response = null;
            }
        }
        complete(request, response);
    }

    /**
     * Builds the request classes and their inner response classes of the value objects by their
     * simple names (for example "ResponseUser" is a RequestUser.ResponseUser).
     */
    @Override
    public FTMessage createMessageForClassIdentifier(String classIdentifier) {
        // Classes are searched in array order: each request class's own name is checked first,
        // then the names of its declared classes.
        for (Class<?> outer : RequestClasses) {
            try {
                if (outer.getSimpleName().equals(classIdentifier)) {
                    return (FTMessage) outer.newInstance();
                }
                for (Class<?> inner : outer.getDeclaredClasses()) {
                    if (inner.getSimpleName().equals(classIdentifier)) {
                        // Response classes are inner classes, so their constructor takes an
                        // instance of the enclosing request class; a new one is created just for
                        // that.
                        return (FTMessage) inner.getDeclaredConstructor(outer).newInstance(outer.newInstance());
                    }
                }
            } catch (Exception e) {
                // Any reflection failure returns null at once, without trying the remaining
                // classes.
                return null;
            }
        }
        return null;
    }
    //endregion "Callbacks"

    //region "Private Attributes"
    private static final Class<?>[] RequestClasses = {
            RequestAction.class, RequestContainer.class, RequestEvent.class, RequestEvents.class,
            RequestGames.class, RequestLike.class, RequestLikes.class, RequestList.class,
            RequestLogin.class, RequestPassword.class, RequestRegister.class, RequestResource.class,
            RequestResourceUpload.class, RequestShares.class, RequestUser.class, RequestUserUpdate.class };

    private final FTMessageConverter _converter;
    /**
     * The request being sent, or null when idle.
     */
    private RequestBase _requestCurrent;
    //endregion "Private Attributes"
}
