/*
 * Extends the folder template with a like button for a ContainerAbstract. The button is inserted
 * as the second child only while the container's like command can execute. Its busy state follows
 * the container's loading flag, and its label switches between add and remove by the liked flag.
 * updateState runs after a click and whenever the container reports a change to either property.
 * It needs the container cast in initialize and the button created in loadView before it can run.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerAbstract;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerAbstractTemplate extends ContainerFolderTemplate {
    // variables
    private CustomButton _buttonLike;
    private ContainerAbstract _abstractContainer;

    // initializer
    @SuppressWarnings("unused")
    public ContainerAbstractTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    // initialization
    @Override
    protected void initialize(Object object) {
        // parent
        super.initialize(object);

        // reference
        _abstractContainer = (ContainerAbstract) object;
    }
    @Override
    protected void updateState() {
        // parent
        super.updateState();

        // Reads both fields set in initialize and loadView, so it must not run before those have
        // completed.
        _buttonLike.setIsBusy(_abstractContainer.getIsLoading());
        _buttonLike.getTextLabel().setText(_abstractContainer.getLikesIsLiked() ? R.string.AbstractLikeRemove : R.string.AbstractLikeAdd);
    }

    // events
    @Override
    protected void buttonClicked(View sender) {
        // parent
        super.buttonClicked(sender);

        // press like/remove
        if (sender == _buttonLike) {
            // Refreshes right after executing so the button shows the busy and label state at
            // once; later property events refresh again when the container changes.
            _abstractContainer.getCommandLike().execute(null);
            updateState();
        }
    }

    @Override
    protected void loadView() {
        super.loadView();

        // The text given here is replaced by the like or remove string whenever updateState runs.
        _buttonLike = baseViewCreateButtonWithText(R.string.DialogDismiss);
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        // parent
        ArrayList<Object> childs = super.folderTemplateGetSortedChilren();

        // add like button after the first child
        if (_abstractContainer.getCommandLike() != null && _abstractContainer.getCommandLike().canExecute(null)) {
            // Index is 1, right after the first child, or 0 when the parent returned no children,
            // so the add never goes out of range.
            childs.add(Math.min(1, childs.size()), _buttonLike);
        }

        // return
        return childs;
    }
    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        // Every child, the like button included, gets the same default margin after it.
        return Styles.marginDefault();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // parent
        super.propertyChange(event);

        // Ignores events from other sources; only the two named properties refresh the button, and
        // all others are left to the parent's handling.
        if (event.getSource() == _abstractContainer) {
            if (event.getPropertyName().equals("isLoading")) {
                updateState();
            } else if (event.getPropertyName().equals("likesIsLiked")) {
                updateState();
            }
        }
    }

}
