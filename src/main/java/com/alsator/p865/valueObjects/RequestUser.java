/*
 * A request with no fields of its own, whose answer ResponseUser nests lists of ResponseMetadata,
 * ResponseQuestion (each with ResponseQuestionAnswer entries) and ResponseProject, all read by
 * string key from the inherited FTResponse properties. ResponseUser and its metadata and question
 * entries also have setters for the parts that RequestUserUpdate sends back, so a received user
 * can be edited and resubmitted. Every nested class is an inner class, so its instances need an
 * enclosing RequestUser.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

import jalredor.FTResponse;
import jalredor.valueObjects.FTResponseResource;

/**
 * Fetches the user with projects, metadata and questions. Status 1 or 2 in the answer means the
 * user is not known (any more).
 */
public class RequestUser extends RequestBase {

    /**
     * Only confirmation, photo, metadatas and questions have setters; user id, identifier, role
     * and projects are read-only here.
     */
    public class ResponseUser extends FTResponse {

        public Integer getUserId() {
            return getPropertyInteger("userId");
        }

        public String getIdentifier() {
            return getPropertyString("identifier");
        }

        /** 6 is a guest. */
        public Integer getRoleId() {
            return getPropertyInteger("roleId");
        }

        public Boolean getIsConfirmed() {
            return getPropertyBoolean("isConfirmed");
        }
        public void setIsConfirmed(Boolean isConfirmed) {
            setProperty("isConfirmed", isConfirmed);
        }

        /**
         * The photo has the same type that the upload request is answered with, so an uploaded
         * resource can be set here directly.
         */
        public FTResponseResource getPhoto() {
            return (FTResponseResource)getProperty("photo");
        }
        public void setPhoto(FTResponseResource photo) {
            setProperty("photo", photo);
        }

        /**
         * The cast checks only that the property is an ArrayList; element types stay unchecked, so
         * a wrong element type fails with ClassCastException where an element is used, not here.
         */
        @SuppressWarnings("unchecked")
        public ArrayList<ResponseMetadata> getMetadatas() {
            return (ArrayList<ResponseMetadata>)getProperty("metadatas");
        }
        public void setMetadatas(ArrayList<ResponseMetadata> metadatas) {
            setProperty("metadatas", metadatas);
        }

        @SuppressWarnings("unchecked")
        public ArrayList<ResponseQuestion> getQuestions() {
            return (ArrayList<ResponseQuestion>)getProperty("questions");
        }
        public void setQuestions(ArrayList<ResponseQuestion> questions) {
            setProperty("questions", questions);
        }

        @SuppressWarnings("unchecked")
        public ArrayList<ResponseProject> getProjects() {
            // Projects have only a getter, so an update of the user does not write them.
            return (ArrayList<ResponseProject>)getProperty("projects");
        }
    }

    /** A profile field (id and name) with the user's value. */
    public class ResponseMetadata extends FTResponse {

        public Integer getId() {
            return getPropertyInteger("id");
        }
        /**
         * Id and value are writable and the name is not, so an entry sent back identifies its
         * field by id and carries the user's value.
         */
        public void setId(Integer id) {
            setProperty("id", id);
        }

        public String getName() {
            return getPropertyString("name");
        }

        public String getValue() {
            return getPropertyString("value");
        }
        public void setValue(String value) {
            setProperty("value", value);
        }
    }

    /** A profile question with the user's answer (several answers joined by "###"). */
    public class ResponseQuestion extends FTResponse {

        public String getIdentifier() {
            return getPropertyString("identifier");
        }
        /**
         * Identifier and answer are settable, so a question can be sent back with the user's
         * reply.
         */
        public void setIdentifier(String identifier) {
            setProperty("identifier", identifier);
        }

        public String getText() {
            return getPropertyString("text");
        }

        /**
         * The type ids are plain Integers passed through unchanged; nothing here maps them to
         * meanings.
         */
        public Integer getTypeId() {
            return getPropertyInteger("typeId");
        }

        public String getCondition() {
            return getPropertyString("condition");
        }

        public Integer getSelectTypeId() {
            return getPropertyInteger("selectTypeId");
        }

        public Integer getDateTypeId() {
            return getPropertyInteger("dateTypeId");
        }

        public Integer getKeyboardTypeId() {
            return getPropertyInteger("keyboardTypeId");
        }

        public Integer getInputTypeId() {
            return getPropertyInteger("inputTypeId");
        }

        /**
         * Entries of identifier and text, separate from the single answer string that getAnswer
         * returns and setAnswer writes.
         */
        @SuppressWarnings("unchecked")
        public ArrayList<ResponseQuestionAnswer> getAnswers() {
            return (ArrayList<ResponseQuestionAnswer>)getProperty("answers");
        }

        public String getAnswer() {
            return getPropertyString("answer");
        }
        public void setAnswer(String answer) {
            setProperty("answer", answer);
        }
    }

    public class ResponseQuestionAnswer extends FTResponse {

        public String getIdentifier() {
            return getPropertyString("identifier");
        }

        public String getText() {
            return getPropertyString("text");
        }
    }

    public class ResponseProject extends FTResponse {

        public Integer getProjectId() {
            return getPropertyInteger("projectId");
        }

        public String getIdentifier() {
            return getPropertyString("identifier");
        }

        public String getName() {
            return getPropertyString("name");
        }

        /** Unix seconds. */
        public Integer getStartsOn() {
            return getPropertyInteger("startsOn");
        }

        public Integer getEndsOn() {
            return getPropertyInteger("endsOn");
        }

        public String getColor1() {
            return getPropertyString("color1");
        }

        public String getColor2() {
            return getPropertyString("color2");
        }

        public String getLocation() {
            return getPropertyString("location");
        }

        /**
         * Boxed Boolean: unboxing it, for example in an if, throws NullPointerException when the
         * getter returns null.
         */
        public Boolean getSupportsGamification() {
            return getPropertyBoolean("supportsGamification");
        }

        public Boolean getSupportsQRCode() {
            return getPropertyBoolean("supportsQRCode");
        }
    }
}
