/*
 * Builds the detail screen for a session: a preview template first, then one agenda button (add or
 * remove), then the folder's inherited children, then the session's speakers. The screen listens
 * to the session's two agenda commands between load and unload, and rebuilds its layout whenever
 * either command's executability changes. It also watches the session's isLoading property, which
 * puts both agenda buttons into the busy state.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerSessionTemplate extends ContainerFolderTemplate {

    /**
     * The same object handed to the superclass, cast to a session in initialize.
     */
    private ContainerSession _sessionContainer;

    private ContainerPreviewBaseTemplate _templateSessionPreview;
    private CustomButton _buttonAgendaAdd;
    private CustomButton _buttonAgendaRemove;

    public ContainerSessionTemplate(ContainerBase value, Context context) {
        super(value, context);
    }

    @Override
    protected void initialize(Object value) {
        super.initialize(value);
        _sessionContainer = (ContainerSession) value;
    }

    /**
     * Needs loadView to have run first, because both buttons are created there and are
     * dereferenced here.
     */
    @Override
    protected void updateState() {
        super.updateState();
        _buttonAgendaAdd.setIsBusy(_sessionContainer.getIsLoading());
        _buttonAgendaRemove.setIsBusy(_sessionContainer.getIsLoading());
    }

    /**
     * Clicks are matched by view identity, and each agenda command is run with a null argument.
     */
    @Override
    protected void buttonClicked(View value) {
        super.buttonClicked(value);
        if(value == _buttonAgendaAdd) {
            _sessionContainer.getCommandAgendaAdd().execute(null);
        }
        else if(value == _buttonAgendaRemove) {
            _sessionContainer.getCommandAgendaRemove().execute(null);
        }
    }

    /**
     * Registers this template as the listener of both agenda commands so commandCanExecuteChanged
     * is called; unload clears them again.
     */
    @Override
    public void load() {
        super.load();
        _sessionContainer.getCommandAgendaAdd().setListener(this);
        _sessionContainer.getCommandAgendaRemove().setListener(this);
    }

    @Override
    public void unload() {
        super.unload();
        _sessionContainer.getCommandAgendaAdd().setListener(null);
        _sessionContainer.getCommandAgendaRemove().setListener(null);
    }

    @Override
    protected void loadView() {
        super.loadView();
        _templateSessionPreview = ContainerPreviewTemplateSelector.selectTemplateForContainer(_sessionContainer, getContext());
        _buttonAgendaAdd = baseViewCreateButtonWithText(R.string.SessionAgendaAdd);
        _buttonAgendaRemove = baseViewCreateButtonWithText(R.string.SessionAgendaRemove);

    }

    /**
     * Example: if super returns [a, b] and adding is possible, the result is [preview, addButton,
     * a, b, speaker1, …]. The add button wins when both commands can execute, and no button is
     * shown when neither can.
     */
    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> result = super.folderTemplateGetSortedChilren();
        result.add(0, _templateSessionPreview);
        if(_sessionContainer.getCommandAgendaAdd().canExecute(null)) {
            result.add(1, _buttonAgendaAdd);
        }
        else if(_sessionContainer.getCommandAgendaRemove().canExecute(null)) {
            result.add(1, _buttonAgendaRemove);
        }
        // A null speaker list adds nothing; speakers always go after every other child.
        if(_sessionContainer.getSpeakers() != null) {
            for (ContainerSpeaker speaker : _sessionContainer.getSpeakers()) {
                result.add(speaker);
            }
        }

        return result;
    }

    /**
     * Every child gets the default margin, whatever its type.
     */
    @Override
    protected int folderTemplateMarginAfterChild(Object value) {
        return Styles.marginDefault();
    }

    @Override
    public void commandCanExecuteChanged(ICommand value) {
        super.commandCanExecuteChanged(value);
        // Which agenda button appears depends on canExecute, so a change to either command
        // rebuilds the child list.
        if(value == _sessionContainer.getCommandAgendaAdd() || value == _sessionContainer.getCommandAgendaRemove()) {
            folderTemplateUpdateLayout();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if(evt.getSource() == _sessionContainer && evt.getPropertyName().equals("isLoading")) {
            updateState();
        }
    }

}
