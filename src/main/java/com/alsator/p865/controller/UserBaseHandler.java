package com.alsator.p865.controller;

import android.content.ContentValues;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.RequestUser;
import com.velsania.ContentResource;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import jalredor.valueObjects.FTResponseResource;

/**
 * Keeps users in the "Users" table: the app's own user (the active row) and others by user id.
 * Profile values and answers are stored as JSON objects keyed by metadata id and question
 * identifier. A plain ContainerUser is filled from its row when it is loaded.
 */
public class UserBaseHandler extends BaseHandler {

    //region "Users"
    /**
     * Fills the user from its row, found by identifier or else by user id. Without a row the user
     * keeps its identifier and id and is reset: no title, values, answers or photo, and the app's
     * user is not authenticated and back at state 0.
     */
    protected void userBaseHandlerLoadUser(ContainerUser user) {
        ArrayList<ContentValues> rows = user.getIdentifier() != null
                ? _database.select("Users", null, "identifier=?", new String[] { user.getIdentifier() })
                : _database.select("Users", null, "userId=?", new String[] { String.valueOf(user.getUserId()) });
        ContentValues row = rows.size() > 0 ? rows.get(0) : new ContentValues();
        if (rows.size() > 0) {
            user.setIdentifier(row.getAsString("identifier"));
            user.setUserId(row.getAsInteger("userId"));
        }
        user.setTitle(row.getAsString("title"));
        user.setIsConfirmed(row.containsKey("isConfirmed") && row.getAsBoolean("isConfirmed"));
        user.setPhoto(row.getAsString("photoHash") != null ? createResource(row.getAsString("photoHash"), row.getAsString("photoExtension"), row.getAsInteger("photoWidth"), row.getAsInteger("photoHeight")) : null);
        JSONObject metadatas = parse(row.getAsString("metadatas"));
        for (Integer metadataId : metadataIds()) {
            String value = metadatas.optString(String.valueOf(metadataId), null);
            if (value != null || user.getValueForMetadata(metadataId) != null) {
                user.setValueForMetadata(value, metadataId);
            }
        }
        JSONObject answers = parse(row.getAsString("answers"));
        for (String questionIdentifier : questionIdentifiers()) {
            String answer = answers.optString(questionIdentifier, null);
            if (answer != null || user.getAnswerForQuestion(questionIdentifier) != null) {
                user.setAnswerForQuestion(answer, questionIdentifier);
            }
        }
        if (user instanceof ContainerLogin) {
            // Authentication before state, so listeners reacting to the state see both.
            ContainerLogin login = (ContainerLogin) user;
            login.setRoleId(row.containsKey("roleId") ? row.getAsInteger("roleId") : 0);
            login.setLoginName(row.getAsString("loginName"));
            login.setIsAuthenticated(row.containsKey("isAuthenticated") && row.getAsBoolean("isAuthenticated"));
            login.setState(row.containsKey("state") ? row.getAsInteger("state") : 0);
        }
    }

    /** Writes the user's row (the app's user is the active one). */
    protected void userBaseHandlerSaveUser(ContainerUser user) {
        ContentValues row = new ContentValues();
        row.put("identifier", user.getIdentifier());
        row.put("userId", user.getUserId());
        row.put("isActive", user == _model.getUser());
        row.put("isVisible", true);
        row.put("title", user.getTitle());
        row.put("isConfirmed", user.getIsConfirmed());
        ContentResource photo = user.getPhoto();
        row.put("photoHash", photo != null ? photo.getHash() : null);
        row.put("photoExtension", photo != null ? photo.getExtension() : null);
        row.put("photoWidth", photo != null ? photo.getPixelWidth() : 0);
        row.put("photoHeight", photo != null ? photo.getPixelHeight() : 0);
        try {
            JSONObject metadatas = new JSONObject();
            for (Integer metadataId : metadataIds()) {
                metadatas.putOpt(String.valueOf(metadataId), user.getValueForMetadata(metadataId));
            }
            row.put("metadatas", metadatas.toString());
            JSONObject answers = new JSONObject();
            for (String questionIdentifier : questionIdentifiers()) {
                answers.putOpt(questionIdentifier, user.getAnswerForQuestion(questionIdentifier));
            }
            row.put("answers", answers.toString());
        } catch (Exception e) {
            // keys are never null
        }
        if (user instanceof ContainerLogin) {
            ContainerLogin login = (ContainerLogin) user;
            row.put("state", login.getState());
            row.put("isAuthenticated", login.getIsAuthenticated());
            row.put("roleId", login.getRoleId());
            row.put("loginName", login.getLoginName());
        }
        if (user.getIdentifier() != null) {
            _database.save("Users", row, "identifier=?", new String[] { user.getIdentifier() });
        } else {
            _database.save("Users", row, "userId=?", new String[] { String.valueOf(user.getUserId()) });
        }
    }

    /**
     * Copies the backend's answer about a user into the user: ids, role, confirmation, profile
     * values (the name is metadata 1 and 2), answers and photo.
     */
    protected void userBaseHandlerCopyUser(RequestUser.ResponseUser response, ContainerUser user) {
        user.setUserId(response.getUserId() != null ? response.getUserId() : 0);
        if (response.getIdentifier() != null) {
            user.setIdentifier(response.getIdentifier());
        }
        if (user instanceof ContainerLogin) {
            ((ContainerLogin) user).setRoleId(response.getRoleId() != null ? response.getRoleId() : 0);
        }
        user.setIsConfirmed(response.getIsConfirmed() != null && response.getIsConfirmed());
        if (response.getMetadatas() != null) {
            for (RequestUser.ResponseMetadata metadata : response.getMetadatas()) {
                if (metadata.getId() != null) {
                    user.setValueForMetadata(metadata.getValue(), metadata.getId());
                }
            }
        }
        if (response.getQuestions() != null) {
            for (RequestUser.ResponseQuestion question : response.getQuestions()) {
                if (question.getIdentifier() != null) {
                    user.setAnswerForQuestion(question.getAnswer(), question.getIdentifier());
                }
            }
        }
        user.setPhoto(resourceJalreDorToContent(response.getPhoto()));
        String name = ((user.getValueForMetadata(1) != null ? user.getValueForMetadata(1) : "") + " " + (user.getValueForMetadata(2) != null ? user.getValueForMetadata(2) : "")).trim();
        user.setTitle(name.length() > 0 ? name : null);
    }
    //endregion "Users"

    //region "Resources"
    /** The backend's form of a resource, or null. */
    protected FTResponseResource resourceContentToJalreDor(ContentResource resource) {
        if (resource == null || resource.getHash() == null) {
            return null;
        }
        FTResponseResource response = new FTResponseResource();
        response.setHash(resource.getHash());
        response.setExtension(resource.getExtension());
        response.setPixelWidth(resource.getPixelWidth());
        response.setPixelHeight(resource.getPixelHeight());
        return response;
    }

    /** A resource whose value is its file in the files directory (named by its hash), or null. */
    protected ContentResource resourceJalreDorToContent(FTResponseResource response) {
        if (response == null || response.getHash() == null) {
            return null;
        }
        return createResource(response.getHash(), response.getExtension(), response.getPixelWidth(), response.getPixelHeight());
    }
    //endregion "Resources"

    //region "Protected"
    /** A plain ContainerUser (not the app's user, profile or speaker) is read from its row. */
    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        if (container.getClass() == ContainerUser.class) {
            userBaseHandlerLoadUser((ContainerUser) container);
        }
    }
    //endregion "Protected"

    //region "Private"
    private ContentResource createResource(String hash, String extension, Integer pixelWidth, Integer pixelHeight) {
        ContentResource resource = new ContentResource();
        resource.setName("Photo");
        resource.setHash(hash);
        resource.setExtension(extension);
        resource.setPixelWidth(pixelWidth != null ? pixelWidth : 0);
        resource.setPixelHeight(pixelHeight != null ? pixelHeight : 0);
        resource.setValue(new File(Globals.directoryFiles(), hash).getPath());
        return resource;
    }

    private ArrayList<Integer> metadataIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ContentValues row : _database.select("Metadatas", null, new String[] { "id" })) {
            ids.add(row.getAsInteger("id"));
        }
        return ids;
    }

    private ArrayList<String> questionIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        for (ContentValues row : _database.select("Questions", null, new String[] { "identifier" })) {
            if (row.getAsString("identifier") != null) {
                identifiers.add(row.getAsString("identifier"));
            }
        }
        return identifiers;
    }

    private static JSONObject parse(String json) {
        try {
            return json != null ? new JSONObject(json) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    //endregion "Private"
}
