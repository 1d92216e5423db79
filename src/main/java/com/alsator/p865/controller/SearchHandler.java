/*
 * Runs a text search over the containers below the first opened container and attaches search
 * commands to containers as they load. Loading a search container runs its current term and
 * subscribes to its "term" property, so each later change of the term runs performSearch again.
 * performSearch scores matches, filters and de-duplicates them, sorts them, and stores them as the
 * search container's children. The search command on content containers opens the search view,
 * while the one on search inputs pushes a new search container holding the typed term;
 * unloadContainer releases these commands and the listener.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.os.Handler;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerAbstract;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSearchInput;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.RequestAction;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class SearchHandler extends BaseHandler {
    /**
     * Pending delayed report of the last search term; it is non-null only while a report is
     * scheduled, so a newer search can cancel it.
     */
    private Handler _timerLogSearch;

	public SearchHandler(){
		super();

	}

    /**
     * Scores every container under the landing page against the term and replaces the search
     * container's children with the ranked list. A title match adds 5 and each non-resource
     * property containing the term adds 1, case-insensitively. For example, a session titled
     * "Android Basics" with two properties mentioning "android" scores 5 + 2 = 7 for the term
     * "android".
     */
    private void performSearch(final ContainerSearch containerSearch){
        // Cancels a report still pending from an earlier term, so a term is reported only if it
        // stays unchanged for one second.
        if(_timerLogSearch != null){
            _timerLogSearch.removeCallbacksAndMessages(null);
            _timerLogSearch = null;
        }

        final String term = containerSearch.getTerm();

        // Terms shorter than three characters clear the results instead of searching, matching the
        // three-character minimum of the search-input command.
        if(term == null || term.length() < 3) {
            containerSearch.setChildren(new ArrayList<ContentContainer>());
            return;
        }

        // Without an opened container there is no landing page to search, and the existing
        // children are left unchanged.
        if(_model.getOpenedContainers().size() == 0){
            return;
        }

        // Reports the term as action 1007 after one second if the user has an action command; the
        // runnable clears the field first, so the next search has nothing to cancel.
        _timerLogSearch = new Handler();
        _timerLogSearch.postDelayed(new Runnable() {
            @Override
            public void run() {
                _timerLogSearch = null;

                if (_model.getUser().getCommandAction() != null) {
                    _model.getUser().getCommandAction().execute(new RequestAction(1007, null, term));
                }
            }
        }, 1000);

        // The first of the opened containers is the landing page whose descendants are searched;
        // the cast assumes it is a ContainerContent.
        ContainerContent containerLandingpage = (ContainerContent)_model.getOpenedContainers().get(0);
        ArrayList<ContentContainer> resultableContainer = new ArrayList<>();
        // Holds scores keyed by container identifier, using ContentValues as a string-to-integer
        // map; it is final so the comparator below can read it.
        final ContentValues resultsMatchCountFinal = new ContentValues();

        for(ContainerBase containerCurrent : ContentHandler.getAllContainerFromParent(containerLandingpage, ContainerBase.class)) {
            ContainerBase containerResultable = getResultableContainerForContainer(containerCurrent);

            // Only abstracts and sessions with a non-empty title count as results, and the landing
            // page itself is never listed.
            if(containerResultable == null || containerResultable == containerLandingpage || containerResultable.getTitle() == null || containerResultable.getTitle().length() == 0) {
                continue;
            }

            int resultsMatchCountCurrent = 0;

            // Continues from a score already stored under the same identifier, so containers
            // sharing an identifier add up their matches.
            if(resultsMatchCountFinal.getAsInteger(containerResultable.getIdentifier()) != null){
                resultsMatchCountCurrent = resultsMatchCountFinal.getAsInteger(containerResultable.getIdentifier());
            }

            if(containerCurrent.getTitle() != null && containerCurrent.getTitle().length() > 0 && StringUtils.containsIgnoreCase(containerCurrent.getTitle(), term)){
                resultsMatchCountCurrent += 5;
            }

            for(ContentProperty property: containerCurrent.getProperties()){
                if(property instanceof ContentResource) {
                    continue;
                }

                if(StringUtils.containsIgnoreCase(property.getValue(), term)){
                    resultsMatchCountCurrent++;
                }
            }

            // A container joins the list on its first match; later matches only update its stored
            // score.
            if(resultsMatchCountCurrent > 0) {
                if (resultableContainer.contains(containerResultable) == false) {
                    resultableContainer.add(containerResultable);
                }

                resultsMatchCountFinal.put(containerResultable.getIdentifier(), resultsMatchCountCurrent);
            }
        }

        // Drops results that the landing page's select command refuses, then removes later entries
        // whose identifier equals one already kept. i and ii step back after each removal so the
        // element shifted into the freed slot is still checked.
        if(resultableContainer.size() > 0) {
            for(int i = 0; i < resultableContainer.size(); i++) {
                ContentContainer result = resultableContainer.get(i);

                if (containerLandingpage.getCommandSelect().canExecute(result) == false) {
                    resultableContainer.remove(i);
                    i--;
                    continue;
                }

                if (result.getIdentifier() != null) {
                    for (int ii = i + 1; ii < resultableContainer.size(); ii++) {
                        ContentContainer laterResult = resultableContainer.get(ii);

                        if (laterResult.getIdentifier() == null) {
                            continue;
                        }

                        if (result.getIdentifier().equals(laterResult.getIdentifier())) {
                            resultableContainer.remove(ii);
                            ii--;
                        }
                    }
                }
            }
        }

        // Orders abstracts before all other results, then by stored score from highest to lowest,
        // with unscored entries last. For example, an abstract scoring 1 comes before a session
        // scoring 7, and sessions scoring 7 and 5 keep that order.
        Collections.sort(resultableContainer, new Comparator<ContentContainer>() {
            @Override
            public int compare(ContentContainer lhs, ContentContainer rhs) {
                if (lhs instanceof ContainerAbstract && rhs instanceof ContainerAbstract == false) {
                    return -1;
                } else if (rhs instanceof ContainerAbstract && lhs instanceof ContainerAbstract == false) {
                    return 1;
                }

                Integer resultsMatchCount1 = resultsMatchCountFinal.getAsInteger(lhs.getIdentifier());
                Integer resultsMatchCount2 = resultsMatchCountFinal.getAsInteger(rhs.getIdentifier());

                if (resultsMatchCount1 != null && resultsMatchCount2 == null) {
                    return - 1;
                }

                if (resultsMatchCount1 == null && resultsMatchCount2 != null) {
                    return 1;
                }

                if (resultsMatchCount1 == null && resultsMatchCount2 == null) {
                    return 0;
                }

                return resultsMatchCount2.compareTo(resultsMatchCount1);
            }
        });

        containerSearch.setChildren(resultableContainer);
    }

    /**
     * Abstracts and sessions stand for themselves as results; every other type returns null and is
     * skipped.
     */
    private ContainerBase getResultableContainerForContainer(ContainerBase containerBase) {
        if(containerBase instanceof ContainerAbstract){
            return containerBase;
        } else if(containerBase instanceof ContainerSession){
            return containerBase;
        }

        return null;
    }

    /**
     * Searches a term already set before loading, then listens for term changes, which
     * propertyChange turns into new searches.
     */
    private void loadSearch(ContainerSearch containerSearch){
        if(containerSearch.getTerm() != null){
            performSearch(containerSearch);
        }

        containerSearch.addPropertyChangeListener(this);
    }

    private void unloadSearch(ContainerSearch containerSearch){
        containerSearch.removePropertyChangeListener(this);
    }

    @Override
    protected void loadContainer(ContainerBase containerBase) {
        super.loadContainer(containerBase);

        // The search commands route back into relayCommandCanExecute and relayCommandExecute of
        // this handler.
        if(containerBase instanceof ContainerContent){
            ((ContainerContent)containerBase).setCommandSearch(new RelayCommand(containerBase, this));
        } else if(containerBase instanceof ContainerSearch){
            loadSearch((ContainerSearch)containerBase);
        } else if(containerBase instanceof ContainerSearchInput){
            ((ContainerSearchInput)containerBase).setCommandSearch(new RelayCommand(containerBase, this));
        }
    }

    @Override
    protected void unloadContainer(ContainerBase containerBase) {
        super.unloadContainer(containerBase);

        if(containerBase instanceof ContainerContent){
            commandDispose(((ContainerContent)containerBase).getCommandSearch());
        } else if(containerBase instanceof ContainerSearch){
            unloadSearch((ContainerSearch)containerBase);
        } else if(containerBase instanceof ContainerSearchInput){
            commandDispose(((ContainerSearchInput)containerBase).getCommandSearch());
        }
    }


    /**
     * For content containers, the search command is disabled while peek of the opened containers
     * is a search container. For search inputs, it is enabled only for a String of at least three
     * characters; other commands go to the base handler.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand relayCommand, Object parameters) {
        if (relayCommand.getObject() instanceof ContainerContent) {
            if (relayCommand == ((ContainerContent) relayCommand.getObject()).getCommandSearch()) {
                if (_model.getOpenedContainers().peek() instanceof ContainerSearch) {
                    return false;
                }

                return true;
            }
        } else if (relayCommand.getObject() instanceof ContainerSearchInput) {
            if (relayCommand == ((ContainerSearchInput) relayCommand.getObject()).getCommandSearch()) {
                String term = parameters instanceof String ? (String) parameters : null;

                if (term != null && term.length() >= 3) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return super.relayCommandCanExecute(relayCommand, parameters);
    }

    /**
     * Content containers open the search view through showContainerWithClass. Search inputs get a
     * new, initialized ContainerSearch holding the term, pushed onto the opened containers; the
     * String cast relies on the check made in relayCommandCanExecute.
     */
    @Override
    public void relayCommandExecute(RelayCommand relayCommand, Object parameters) {
        super.relayCommandExecute(relayCommand, parameters);

        if (relayCommand.getObject() instanceof ContainerContent) {
            if (relayCommand == ((ContainerContent) relayCommand.getObject()).getCommandSearch()) {
                showContainerWithClass(ContainerSearch.class);
            }
        } else if (relayCommand.getObject() instanceof ContainerSearchInput) {
            if (relayCommand == ((ContainerSearchInput) relayCommand.getObject()).getCommandSearch()) {
                String term = (String) parameters;

                ContainerSearch containerSearch = new ContainerSearch();
                containerSearch.setTerm(term);
                BaseHandler.initializeContainerAll(containerSearch);

                _model.getOpenedContainers().push(containerSearch);
            }
        }
    }

    /**
     * Runs the search again when a listened-to search container reports a change of its "term"
     * property.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof ContainerSearch) {
            final ContainerSearch containerSearch = (ContainerSearch)evt.getSource();

            if (evt.getPropertyName().equals("term")) {
                performSearch(containerSearch);
            }
        }
    }
}
