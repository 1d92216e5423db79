/*
 * Models a user as a folder container whose profile values live in two maps: metadata values keyed
 * by integer id, and question answers keyed by question identifier. The metadata fields and the
 * questions are described by lists of the inner classes. Setters for the observed parts call
 * notify with a property name so views can refresh. The user id and the game points, ranking and
 * results are plain fields that notify nobody.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;
import com.alsator.p865.globals.Questions;
import com.velsania.ContentResource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user: profile values by metadata id, answers by question identifier, photo, and game results.
 */
public class ContainerUser extends ContainerFolder {
    //region Inner Classes
    /** A profile field (id and name); the user's value is kept by the container. */
    public class Metadata {
        public Integer getId() { return _id; }
        public void setId(Integer id) { _id = id; }

        public String getName() { return _name; }
        public void setName(String name) { _name = name; }

        private Integer _id;
        private String _name;
    }

    /** A profile question; visible when its condition on earlier answers is met. */
    public class QuestionBase {
        public String getIdentifier() { return _identifier; }
        public void setIdentifier(String identifier) { _identifier = identifier; }

        public String getText() { return _text; }
        public void setText(String text) { _text = text; }

        public String getCondition() { return _condition; }
        public void setCondition(String condition) { _condition = condition; }

        public boolean getIsVisible() { return _isVisible; }
        public void setIsVisible(boolean isVisible) { _isVisible = isVisible; }

        private String _identifier;
        private String _text;
        private String _condition;
        /**
         * Starts true, so a question counts as visible until something evaluates its condition and
         * sets this to false.
         */
        private boolean _isVisible = true;
    }

    /** One answer a select question offers. */
    public class QuestionAnswer {
        public String getIdentifier() { return _identifier; }
        public void setIdentifier(String identifier) { _identifier = identifier; }

        public String getText() { return _text; }
        public void setText(String text) { _text = text; }

        private String _identifier;
        private String _text;
    }

    /** A question answered by picking one or several answers (identifiers joined by "###"). */
    public class QuestionSelect extends QuestionBase {
        public Questions.selectTypes getType() { return _type; }
        public void setType(Questions.selectTypes type) { _type = type; }

        public ArrayList<QuestionAnswer> getAnswers() { return _answers; }
        public void setAnswers(ArrayList<QuestionAnswer> answers) { _answers = answers; }

        private Questions.selectTypes _type;
        private ArrayList<QuestionAnswer> _answers;
    }

    /** A question answered by typing. */
    public class QuestionInput extends QuestionBase {
        public Questions.inputTypes getType() { return _type; }
        public void setType(Questions.inputTypes type) { _type = type; }

        public Questions.keyboardTypes getKeyboardType() { return _keyboardType; }
        public void setKeyboardType(Questions.keyboardTypes keyboardType) { _keyboardType = keyboardType; }

        private Questions.inputTypes _type;
        private Questions.keyboardTypes _keyboardType;
    }

    /** A question answered by a date (and time). */
    public class QuestionDateTime extends QuestionBase {
        public void setType(Questions.dateTimeTypes type) { _type = type; }

        private Questions.dateTimeTypes _type;
    }

    /** A text between the questions; it takes no answer. */
    public class QuestionText extends QuestionBase {
    }
    //endregion

    //region Metadata and Answers
    public String getValueForMetadata(int metadataId) { return _metadataValues.get(metadataId); }

    /**
     * Storing replaces any earlier value for that id. The HashMap accepts null, and a null value
     * then reads the same as a missing id. The notification uses "metadatas", the same name
     * setMetadatas uses, so those listeners hear both kinds of change.
     */
    public void setValueForMetadata(String value, int metadataId) {
        _metadataValues.put(metadataId, value);
        notify("metadatas");
    }

    public String getAnswerForQuestion(String questionIdentifier) { return _answers.get(questionIdentifier); }

    /**
     * A select answer with several choices is stored as one string, e.g. "a1###a3" for question
     * "q1". Reading an unanswered question gives null.
     */
    public void setAnswerForQuestion(String answer, String questionIdentifier) {
        _answers.put(questionIdentifier, answer);
        notify("answers");
    }

    public ArrayList<Metadata> getMetadatas() { return _metadatas; }
    public void setMetadatas(ArrayList<Metadata> metadatas) { _metadatas = metadatas; notify("metadatas"); }

    public ArrayList<QuestionBase> getQuestions() { return _questions; }
    /**
     * The property name here is "Questions", capitalized unlike "answers" and "metadatas".
     * Listeners compare names exactly, so a listener must use this spelling.
     */
    public void setQuestions(ArrayList<QuestionBase> questions) { _questions = questions; notify("Questions"); }
    //endregion

    //region Properties
    public int getUserId() { return _userId; }
    public void setUserId(int userId) { _userId = userId; }

    public boolean getIsConfirmed() { return _isConfirmed; }
    public void setIsConfirmed(boolean isConfirmed) { _isConfirmed = isConfirmed; notify("isConfirmed"); }

    public ContentResource getPhoto() { return _photo; }
    public void setPhoto(ContentResource photo) { _photo = photo; notify("Photo"); }

    public int getBadgeCount() { return 0; }

    /**
     * The game values are boxed and start null, so a caller that unboxes them must check for null
     * first.
     */
    public Integer getGamePoints() { return _gamePoints; }
    public void setGamePoints(Integer gamePoints) { _gamePoints = gamePoints; }

    public Integer getGameRanking() { return _gameRanking; }
    public void setGameRanking(Integer gameRanking) { _gameRanking = gameRanking; }

    public Integer getGameNumberOfUsers() { return _gameNumberOfUsers; }
    public void setGameNumberOfUsers(Integer gameNumberOfUsers) { _gameNumberOfUsers = gameNumberOfUsers; }

    public ArrayList<GameResult> getGameResults() { return _gameResults; }
    public void setGameResults(ArrayList<GameResult> gameResults) { _gameResults = gameResults; }

    public ICommand getCommandChat() { return null; }
    //endregion

    //region Private Attributes
    private final HashMap<Integer, String> _metadataValues = new HashMap<>();
    private final HashMap<String, String> _answers = new HashMap<>();
    private ArrayList<Metadata> _metadatas = new ArrayList<>();
    /**
     * Unlike _metadatas, which starts as an empty list, this stays null until setQuestions is
     * called.
     */
    private ArrayList<QuestionBase> _questions;
    private int _userId;
    private boolean _isConfirmed;
    private ContentResource _photo;
    private Integer _gamePoints;
    private Integer _gameRanking;
    private Integer _gameNumberOfUsers;
    private ArrayList<GameResult> _gameResults;
    //endregion
}
