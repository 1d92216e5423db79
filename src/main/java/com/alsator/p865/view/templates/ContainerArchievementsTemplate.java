package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Achievements screen: the own user's header, ranking, points and badges as on the user screen,
 * then the users ranked above (best first) and below as user previews.
 */
public class ContainerArchievementsTemplate extends ContainerUserTemplate {

    private ContainerArchievements _archievementsContainer;

    public ContainerArchievementsTemplate(ContainerBase value, Context context) {
        super(value, context);
    }

    @Override
    protected void initialize(Object value) {
        super.initialize(value);
        _archievementsContainer = (ContainerArchievements) value;
    }

    @Override
    protected ContainerUser userTemplateGetUser(Object value) {
        return Model.getInstance().getUser();
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> result = super.folderTemplateGetSortedChilren();
        // The better users come nearest first, so they are turned round to show the best first.
        ArrayList<ContainerUser> usersBetter = new ArrayList<>(_archievementsContainer.getUsersBetter());
        Collections.reverse(usersBetter);
        result.addAll(usersBetter);
        result.addAll(_archievementsContainer.getUsersWorse());

        return result;
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.UserArchievements);
    }
}
