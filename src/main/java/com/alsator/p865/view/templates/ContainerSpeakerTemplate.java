/*
 * Extends the user detail screen for a speaker by inserting the speaker's sessions, ordered by
 * start time, near the top of the inherited child list. Each session then gets the default margin
 * after it, while other children keep the inherited spacing.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContainerSpeakerTemplate extends ContainerUserTemplate {

    private ContainerSpeaker _speakerContainer;

    public ContainerSpeakerTemplate(ContainerBase value, Context context) {
        super(value, context);
    }

    @Override
    protected void initialize(Object value) {
        super.initialize(value);
        _speakerContainer = (ContainerSpeaker) value;
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        // With no sessions (null or empty), the inherited list is returned without copying or
        // sorting.
        if(_speakerContainer.getSessions() == null || _speakerContainer.getSessions().size() == 0) {
            return super.folderTemplateGetSortedChilren();
        }
        ArrayList<Object> result = super.folderTemplateGetSortedChilren();
        // Sessions start at index 1, or at index 2 when the chat button is in the list. Example:
        // [header, chat, x] with two sessions becomes [header, chat, s1, s2, x].
        int position  = _buttonChat != null && result.contains(_buttonChat) ? 2 : 1;
        // The sessions are sorted in a copy, so the speaker's own list keeps its order;
        // Collections.sort is stable, so sessions with equal start times keep their relative
        // order.
        ArrayList<ContainerSession> sessions = new ArrayList<>(_speakerContainer.getSessions());
        Collections.sort(sessions, new Comparator<ContainerSession>() {
            @Override
            public int compare(ContainerSession left, ContainerSession right) {
                return left.getStartsOn().compareTo(right.getStartsOn());
            }
        });
        for(ContainerSession session : sessions) {
            result.add(position++, session);
        }

        return result;
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object value) {
        if(value instanceof ContainerSession) {
            return Styles.marginDefault();
        }
        return super.folderTemplateMarginAfterChild(value);
    }
}
