/*
 * Loads a content project from XML files on disk into a tree of containers, prunes and links that
 * tree for the current user, and then serves those containers to the rest of the app through the
 * base handler's load, select and command hooks. The constructor runs one full load and then
 * subscribes to user, project and missing-resource changes. loadContentAndUpdateTimeline rebuilds
 * _allContainers, the identifier index that almost every other method reads. A change to the
 * user's categories, authentication or state, or to the project timestamp, reruns the load, which
 * in update mode rewrites this handler's Timeline rows inside a database transaction. Containers
 * opened later are filled from the indexed originals by copying fields and merging properties.
 * Links, phone numbers, PDFs and locations are turned into intents or into navigation through the
 * user's select command.
 */
package com.alsator.p865.controller;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;
import com.velsania.IContentHandlerDataSource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerAbstracts;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerBeacon;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerIPadHome;
import com.alsator.p865.valueObjects.ContainerLanguage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLocation;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerPhone;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerRoot;
import com.alsator.p865.valueObjects.ContainerSearchInput;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Plays two roles: while ContentHandler parses, it is the data source that picks container classes
 * (createContainerForType); afterwards it is the handler for container load, unload, select and
 * relay-command callbacks. It is also registered as a property-change and collection listener, so
 * model events arrive in propertyChange and observableCollectionDidRemoveObject.
 */
public class DataHandler extends BaseHandler implements IContentHandlerDataSource {

    /**
     * Settings key for the project timestamp; propertyChange saves it and the end of every
     * successful load reads it back.
     */
    private static final String SettingsKeyTimestamp = "ProjectTimestamp";

    /**
     * Identifier-to-container index of every container still reachable after pruning. Filled only
     * by loadContentAndUpdateTimeline. A later container with the same identifier replaces an
     * earlier one.
     */
    private HashMap<String, ContainerBase> _allContainers;
    /**
     * Raw metadata-15 string the content was filtered with, or null. propertyChange compares it
     * with the user's current value to decide whether a reload is needed.
     */
    private String _categoriesContentIsLoadedFor;
    /**
     * Language container chosen among the root's direct children, or null. Supplies the style
     * colors, the sharing text and the Q&A and polling URLs.
     */
    private ContainerLanguage _languageContainer;

    /**
     * Last container in load order whose link name is {feedback}. A reload does not reset it, so
     * it keeps its old value when the new tree has no such container.
     */
    private ContainerBase _feedbackContainer;

    public DataHandler() {
        super();

        // Must exist before the load below, which clears and refills it.
        _allContainers = new HashMap<>();

        // First load with isUpdate false: Timeline rows are written only if the data XML has to be
        // seeded from assets, which switches isUpdate on.
        loadContentAndUpdateTimeline(false);

        _model.getUser().addPropertyChangeListener(this);

        // The load above already re-added this listener around its timestamp reset. Removing it
        // first keeps the handler registered only once.
        _model.getProject().removePropertyChangeListener(this);
        _model.getProject().addPropertyChangeListener(this);

        // Delivers removal callbacks when a resource leaves the missing list; see
        // observableCollectionDidRemoveObject.
        _model.getProject().getMissingResources().addListener(this);
    }

    @Override
    public void dispose() {
        // Unregisters the same three listeners the constructor added, before the base class
        // disposes its own state.
        _model.getUser().removePropertyChangeListener(this);

        _model.getProject().removePropertyChangeListener(this);
        _model.getProject().getMissingResources().removeListener(this);

        super.dispose();
    }

    //=============================================================================================
    //region Helper Methods

    private void loadContentAndUpdateTimeline(boolean isUpdate) {
        // Rebuilds the whole content model. isUpdate true means this handler's Timeline rows are
        // deleted and rewritten in one transaction. The listener is removed around
        // setTimestamp(0), so the reset does not reach propertyChange; otherwise propertyChange
        // would save the timestamp and call this method again.
        _model.getProject().removePropertyChangeListener(this);
        _model.getProject().setTimestamp(0);
        _model.getProject().addPropertyChangeListener(this);

        // Cleared before the authentication check. An unauthenticated user therefore ends up with
        // no language container and no category record, while _allContainers keeps its previous
        // content.
        _languageContainer = null;
        _categoriesContentIsLoadedFor = null;

        if (!_model.getUser().getIsAuthenticated()) {
            return;
        }

        // On first run the three project XML files are seeded from bundled assets. A freshly
        // seeded project counts as an update, so its timeline entries get written.
        if (!_model.getProject().getFilePathDataXML().exists()) {
            Globals.copyAssetToFile(_model.getProject().getFilePathDataXML(), getContext());
            Globals.copyAssetToFile(_model.getProject().getFilePathSystemXML(), getContext());
            Globals.copyAssetToFile(_model.getProject().getFilePathProjectXML(), getContext());

            isUpdate = true;
        }

        // If the data XML is still missing after seeding, there is no asset for it and nothing is
        // loaded.
        if (!_model.getProject().getFilePathDataXML().exists()) {
            return;
        }

        // The map pin icon is copied once from assets into the files directory.
        File filePathIconPin = new File(Globals.directoryFiles(), "icon_map_pin");
        if (!filePathIconPin.exists()) {
            Globals.copyAssetToFile(filePathIconPin, getContext());
        }

        ContentHandler contentHandler = new ContentHandler(this);
        // ContentHandler calls createContainerForType for the typed nodes, so the tree is built
        // from this app's container classes. A null root aborts the load and leaves the previous
        // index untouched.
        ContainerRoot containerRoot = (ContainerRoot)contentHandler.loadProjectFromDirectory(_model.getProject().getDirectoryProject());
        if (containerRoot == null) {
            return;
        } else {
            if (isUpdate) {
                // The transaction stays open until endTransaction near the end of the load. The
                // delete only matches rows whose delegate is this class's simple name, so rows
                // written by other handlers survive.
                _database.beginTransaction();
                _database.remove("Timeline", "delegate='" + getClass().getSimpleName() + "'");
            }

            // The index is cleared only after a root has loaded, so a failed parse never empties
            // it.
            _allContainers.clear();

            // Flat list of the root's descendants. It is used for pruning and rebuilt afterwards,
            // because pruning changes the tree but not this list.
            ArrayList<ContainerBase> containers = ContentHandler.getAllContainerFromParent(containerRoot, ContainerBase.class);

            // remove containers dependent on user
            _categoriesContentIsLoadedFor = _model.getUser().getValueForMetadata(15);
            // User categories are stored as a "###"-separated string; for example "A###B" gives
            // the list [A, B].
            List<String> categories = null;
            if (_categoriesContentIsLoadedFor != null) {
                categories = Arrays.asList(TextUtils.split(_categoriesContentIsLoadedFor, "###"));
            }
            for (int i = 0; i < containers.size(); i++) {
                ContainerBase container = containers.get(i);
                // A container with no categories string is always kept. Otherwise it is kept only
                // if one of its comma-separated categories is in the user's list: "B,C" stays for
                // user "A###B", while "C" is detached. With no user categories, every categorised
                // container is detached.
                if (container.getCategoriesString() != null && container.getCategoriesString().length() != 0) {

                    boolean canShow = false;
                    if (_categoriesContentIsLoadedFor != null) {
                        for (String category : TextUtils.split(container.getCategoriesString(), ",")) {
                            if (categories.contains(category)) {
                                canShow = true;
                                break;
                            }
                        }
                    }
                    if (!canShow) {
                        // Detaching removes the whole subtree from the tree. Its descendants
                        // remain in the flat list until it is rebuilt below.
                        container.getParent().getChildren().remove(container);
                        container.setParent(null);
                    }
                }
            }
            // remove ipadhome containers
            for (ContainerBase container : containers) {
                // Every ContainerIPadHome is detached the same way, whatever its categories.
                if (container instanceof ContainerIPadHome) {
                    container.getParent().getChildren().remove(container);
                    container.setParent(null);
                }
            }

            // Rebuilt from the pruned tree, so the later passes see only reachable containers.
            containers = ContentHandler.getAllContainerFromParent(containerRoot, ContainerBase.class);

            // set speaker relation
            for (int i = 0; i < containers.size(); i++) {
                ContainerBase container = containers.get(i);
                // Speaker merge. When another speaker's identifier equals this speaker's user
                // identifier, that speaker takes this one's slot in the parent's child list, and
                // this one leaves the flat list. The i-- keeps the loop from skipping the element
                // that moved into index i.
                if (container instanceof ContainerSpeaker) {
                    ContainerSpeaker containerSpeaker = (ContainerSpeaker)container;
                    if (containerSpeaker.getUserIdentifierString() != null  && containerSpeaker.getUserIdentifierString().length() > 0) {
                        for (ContainerBase containerUser : containers) {
                            if (containerUser != containerSpeaker && containerUser instanceof ContainerSpeaker && containerUser.getIdentifier().equals(containerSpeaker.getUserIdentifierString())) {
                                int indexInParent = containerSpeaker.getParent().getChildren().indexOf(containerSpeaker);
                                containerSpeaker.getParent().getChildren().set(indexInParent, containerUser);
                                containers.remove(containerSpeaker);
                                i--;
                                break;
                            }
                        }
                        // No matching speaker was found. The speaker takes its user identifier as
                        // its own identifier, and its title is split on spaces into metadata 1
                        // (first word) and metadata 2 (the rest). For example, "Ada Lee Smith"
                        // gives "Ada" and "Lee Smith"; a one-word title sets only metadata 1.
                        if (containers.contains(containerSpeaker)) {
                            containerSpeaker.setIdentifier(containerSpeaker.getUserIdentifierString());

                            if (containerSpeaker.getTitle() != null) {
                                List<String> titleArray = new ArrayList<>(Arrays.asList(containerSpeaker.getTitle().split(" ")));
                                containerSpeaker.setValueForMetadata(titleArray.get(0), 1);
                                if (titleArray.size() > 1) {
                                    titleArray.remove(0);
                                    containerSpeaker.setValueForMetadata(TextUtils.join(" ", titleArray), 2);
                                }

                            }
                        }
                    }
                }
            }

            // Missing resources are keyed by hash, so a file referenced by several containers is
            // listed once. Every date string in the XML is parsed with this pattern and the US
            // locale.
            HashMap<String, ContentResource> missingResources = new HashMap<>();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            for (int i = 0; i < containers.size(); i++) {
                ContainerBase container = containers.get(i);

                // Each container is initialized by the base handler before it is indexed. Indexing
                // by identifier means a duplicate identifier keeps only the later container.
                initializeContainerAll(container);

                _allContainers.put(container.getIdentifier(), container);

                // set values
                for (ContentProperty property : container.getProperties()) {
                    if (property instanceof ContentResource) {
                        ContentResource resource = (ContentResource) property;

                        // The stored file name becomes an absolute path in the files directory
                        // with its extension stripped; "photo.jpg" becomes <files>/photo. A
                        // missing file is first copied from assets. A file still missing after
                        // that is recorded as missing, but only if its size is positive.
                        File filePath = new File(Globals.directoryFiles(), FilenameUtils.removeExtension(resource.getValue()));
                        resource.setValue(filePath.getPath());

                        if (!filePath.exists()) {
                            Globals.copyAssetToFile(filePath, getContext());
                        }

                        if (!filePath.exists() && !missingResources.containsKey(resource.getHash()) && resource.getSize() > 0) {
                            missingResources.put(resource.getHash(), resource);
                        }
                    }
                }

                // Preview colors use the "r,g,b" or "a,r,g,b" text format parsed by
                // convertStringToColor.
                if (container.getColorPreviewString() != null) {
                    container.setColorPreview(convertStringToColor(container.getColorPreviewString()));
                }

                if ("{feedback}".equals(container.getLinkName())) {
                    _feedbackContainer = container;
                }

                // This is an exact-class check, so only plain ContainerTimelineBase items are
                // hidden and parsed here, not its subclasses. The show date becomes Unix seconds.
                // A null or malformed string throws inside the try and leaves the date at its
                // previous value.
                if (container.getClass() == ContainerTimelineBase.class) {
                    container.setIsHidden(true);

                    ContainerTimelineBase containerTimelineBase = (ContainerTimelineBase) container;
                    try {
                        Date date = dateFormatter.parse(containerTimelineBase.getTimelineDateShowString());
                        containerTimelineBase.setTimelineDateShow((int)(date.getTime() / 1000));
                    } catch (Exception ex) {
                        // nothing to do
                    }

                    // Icon and image are looked up by property name. The casts expect those
                    // properties, when present, to be ContentResource instances.
                    containerTimelineBase.setTimelineResourceIcon((ContentResource) containerTimelineBase.getPropertyWithName("TimelineIconFileHash"));
                    containerTimelineBase.setTimelineResourceImage((ContentResource) containerTimelineBase.getPropertyWithName("TimelineImageFileHash"));

                    // A Timeline row is written only during an update, for an item with a positive
                    // show date whose parent is a typed subclass rather than a plain
                    // ContainerBase. The row stores the parent's simple class name and the show
                    // date in seconds.
                    if (containerTimelineBase.getTimelineDateShow() > 0 && isUpdate) {
                        ContainerBase parent = (ContainerBase) container.getParent();
                        if (parent.getClass() != ContainerBase.class) {
                            ContentValues values = new ContentValues();
                            values.put("delegate", getClass().getSimpleName());
                            values.put("identifier", container.getIdentifier());
                            values.put("containerClass", parent.getClass().getSimpleName());
                            values.put("dateShow", containerTimelineBase.getTimelineDateShow());
                            _database.save("Timeline", values);
                        }
                    }
                }

                // custom types
                if (container instanceof ContainerMap) {
                    ContainerMap containerMap = (ContainerMap) container;

                    // Converts the pin text into an integer point and the two corner texts into
                    // latitude/longitude pairs.
                    containerMap.setPinCenter(convertStringToPoint(containerMap.getPinCenterString()));
                    containerMap.setCoordinateUpperLeft(convertStringToCoordinate(containerMap.getUpperLeftCornerCoordinateString()));
                    containerMap.setCoordinateLowerRight(convertStringToCoordinate(containerMap.getLowerRightCornerCoordinateString()));
                }

                // Only the first matching branch of this else-if chain runs for each container:
                // website, session, beacon, link, agreement, or plain base.
                if (container instanceof ContainerWebsite) {
                    ContainerWebsite containerWebsite = (ContainerWebsite) container;

                    if (containerWebsite.getPath() != null && !containerWebsite.getPath().startsWith("http")) {
                        containerWebsite.setPath("http://" + containerWebsite.getPath());
                    }
                } else if (container instanceof ContainerSession) {
                    ContainerSession containerSession = (ContainerSession) container;
                    // Both dates share one try. If the start string fails to parse, the end date
                    // is not parsed either.
                    try {
                        if (containerSession.getStartsOnString() != null) {
                            containerSession.setStartsOn(dateFormatter.parse(containerSession.getStartsOnString()));
                        }
                        if (containerSession.getEndsOnString() != null) {
                            containerSession.setEndsOn(dateFormatter.parse(containerSession.getEndsOnString()));
                        }
                    } catch (Exception ex) {

                    }

                    // Speaker identifiers are a comma-separated list and each entry is compared
                    // exactly as split. Every matched speaker is linked in both directions, and
                    // each side's list is created on first use. An entry with no matching speaker
                    // is ignored.
                    if (containerSession.getSpeakerIdentifiersString() != null) {
                        for (String identifier : containerSession.getSpeakerIdentifiersString().split(",")) {
                            for (ContainerBase containerBase : containers) {
                                if (containerBase instanceof ContainerSpeaker) {
                                    ContainerSpeaker containerSpeaker = (ContainerSpeaker)containerBase;
                                    if (containerSpeaker.getIdentifier().equals(identifier)) {
                                        if (containerSession.getSpeakers() == null) {
                                            containerSession.setSpeakers(new ArrayList<ContainerSpeaker>());
                                        }
                                        if (containerSpeaker.getSessions() == null) {
                                            containerSpeaker.setSessions(new ArrayList<ContainerSession>());
                                        }

                                        containerSession.getSpeakers().add(containerSpeaker);
                                        containerSpeaker.getSessions().add(containerSession);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (container instanceof ContainerBeacon) {
                    ContainerBeacon containerGeoFence = (ContainerBeacon) container;
                    // Minor and major are parsed as integers; an empty or null string gives 0, and
                    // non-numeric text throws out of the load. Both the beacon and its parent are
                    // hidden.
                    containerGeoFence.setMinor(convertStringToInt(containerGeoFence.getMinorString()));
                    containerGeoFence.setMajor(convertStringToInt(containerGeoFence.getMajorString()));

                    containerGeoFence.setIsHidden(true);
                    containerGeoFence.getParent().setIsHidden(true);
                } else if (container instanceof ContainerLink) {
                    ContainerLink containerLink = (ContainerLink) container;

                    // The type starts as Unknown and stays Unknown when the target name is null or
                    // nothing matches. Reserved placeholder names map to fixed types. Any other
                    // name not starting with "http" is matched against the link names and
                    // identifiers of all containers, and the first match wins. Names starting with
                    // "http" become Website links.
                    containerLink.setType(ContainerLink.Types.Unknown);
                    if (containerLink.getTargetName() != null) {
                        if (containerLink.getTargetName().equals("{logout}")) {
                            containerLink.setType(ContainerLink.Types.Logout);
                        } else if (containerLink.getTargetName().equals("{qrcode}")) {
                            containerLink.setType(ContainerLink.Types.QRCode);
                        } else if (containerLink.getTargetName().equals("{agenda}")) {
                            containerLink.setType(ContainerLink.Types.Agenda);
                        } else if (containerLink.getTargetName().equals("{bookmarks}")) {
                            containerLink.setType(ContainerLink.Types.Likes);
                        } else if (containerLink.getTargetName().equals("{profile}")) {
                            containerLink.setType(ContainerLink.Types.Profile);
                        } else if (containerLink.getTargetName().equals("{moments}")) {
                            containerLink.setType(ContainerLink.Types.Moments);
                        } else if (containerLink.getTargetName().equals("{messages}")) {
                            containerLink.setType(ContainerLink.Types.Inbox);
                        } else if (containerLink.getTargetName().equals("{abstracts}")) {
                            containerLink.setType(ContainerLink.Types.Abstracts);
                        } else if (!containerLink.getTargetName().startsWith("http")) {
                            // Unresolved names stay Unknown. selectContainer and
                            // canSelectContainer then look them up again through
                            // createContainerWithIdentifierAll.
                            for (ContainerBase target : containers) {
                                if ((target.getLinkName() != null && target.getLinkName().equals(containerLink.getTargetName())) || target.getIdentifier().equals(containerLink.getTargetName())) {
                                    containerLink.setType(ContainerLink.Types.Container);
                                    containerLink.setTarget(target);
                                    break;
                                }
                            }
                        } else {
                            containerLink.setType(ContainerLink.Types.Website);
                        }
                    }
                } else if (container instanceof ContainerAgreement) {
                    ContainerAgreement containerAgreement = (ContainerAgreement) container;
                    // The metadata id is set only when the string parses to a positive integer.
                    // Zero, a negative value or non-numeric text leaves it unset.
                    if (containerAgreement.getMetadataIdString() != null && containerAgreement.getMetadataIdString().length() > 0) {
                        Integer metadataId = 0;
                        try {
                            metadataId = Integer.valueOf(containerAgreement.getMetadataIdString());
                        } catch (NumberFormatException ex) {
                            // no identifier
                        }
                        if (metadataId > 0) {
                            containerAgreement.setMetadataId(metadataId);
                        }
                    }
                } else if (container.getClass() == ContainerBase.class) {
                    container.setIsHidden(true);
                }
            }

            // Missing resources are sorted by ascending size, so sizes 500, 20 and 90 become 20,
            // 90, 500. The project's observable list is then replaced with this order.
            List<ContentResource> missingResourceList = new ArrayList<>(missingResources.values());
            if (missingResourceList.size() > 0) {
                Collections.sort(missingResourceList, new Comparator<ContentResource>() {
                    @Override
                    public int compare(ContentResource a, ContentResource b) {
                        if (a.getSize() == b.getSize()) {
                            return 0;
                        } else {
                            return (a.getSize() < b.getSize()) ? -1 : 1;
                        }
                    }
                });
            }
            _model.getProject().getMissingResources().clear();
            _model.getProject().getMissingResources().addAll(missingResourceList);

            // check opened containers
            for (int i = 0; i < _model.getOpenedContainers().size() - 1; i++) {
                ContainerBase containerOpen = _model.getOpenedContainers().get(i + 1);
                if (containerOpen.getContentType() != null) {
                    _model.getOpenedContainers().popTo(containerOpen);
                }
            }

            // set languagecontainer
            String defaultLanguageCode = getContext().getResources().getString(R.string.LanguageCode);
            // Only direct children of the root are considered. The first language container is
            // taken, and any later one whose two-letter code equals the app's LanguageCode
            // resource replaces it. For children de, en, fr and app code "en", the result is en;
            // with no match, it is de.
            if (containerRoot.getChildren().size() > 0) {
                for (int i = 0; i < containerRoot.getChildren().size(); i++) {
                    ContainerBase containerBase = (ContainerBase) containerRoot.getChildren().get(i);
                    if (containerBase instanceof ContainerLanguage) {
                        ContainerLanguage containerLanguage = (ContainerLanguage)containerBase;

                        if (_languageContainer == null
                            || defaultLanguageCode.equals(containerLanguage.getTwoDigitISOCode())) {
                            _languageContainer = containerLanguage;
                        }
                    }
                }
            }

            // The language container's colors go into the global Styles. The shared content
            // container then takes over its identifier, content type, title, children, preview
            // color and properties.
            if (_languageContainer != null) {
                Styles.setColor1(convertStringToColor(_languageContainer.getColor1String()));
                Styles.setColor2(convertStringToColor(_languageContainer.getColor2String()));

                _model.getContainerContent().setIdentifier(_languageContainer.getIdentifier());
                copyFromSourceContainerToTargetContainer(_languageContainer, _model.getContainerContent());
            }

            // Commits the Timeline rewrite opened at the start of the update.
            if (isUpdate) {
                _database.endTransaction();
            }

            // Restores the persisted timestamp with the listener detached, so propertyChange does
            // not fire. A stored value that is not an integer throws NumberFormatException.
            _model.getProject().removePropertyChangeListener(this);
            String timestamp = baseHandlerSettingsLoad(SettingsKeyTimestamp);
            _model.getProject().setTimestamp(timestamp != null ? Integer.valueOf(timestamp) : 0);
            _model.getProject().addPropertyChangeListener(this);
        }
    }

    /**
     * Copies display fields from source onto target, passing the source's own list objects
     * (children, sessions, speakers) to the target's setters. Speaker and session fields are
     * copied only when both objects have that type. A null source or target makes the call do
     * nothing.
     */
    private void copyFromSourceContainerToTargetContainer(ContainerBase source, ContainerBase target) {
        if (source == null || target == null) {
            return;
        }

        target.setContentType(source.getContentType());
        target.setTitle(source.getTitle());

        target.setChildren(source.getChildren());
        target.setColorPreview(source.getColorPreview());

        if (target instanceof ContainerSpeaker && source instanceof ContainerSpeaker) {
            ContainerSpeaker sourceSpeaker = (ContainerSpeaker)source;
            ContainerSpeaker targetSpeaker = (ContainerSpeaker)target;
            targetSpeaker.setSessions(sourceSpeaker.getSessions());
            targetSpeaker.setUserId(sourceSpeaker.getUserId());
        }
        if (target instanceof ContainerSession && source instanceof ContainerSession) {
            ContainerSession sourceSession = (ContainerSession)source;
            ContainerSession targetSession = (ContainerSession)target;
            targetSession.setStartsOn(sourceSession.getStartsOn());
            targetSession.setEndsOn(sourceSession.getEndsOn());
            targetSession.setSpeakers(sourceSession.getSpeakers());
        }
        if (target instanceof ContainerTimelineBase && source instanceof ContainerTimelineBase) {
            ContainerTimelineBase sourceTimeline = (ContainerTimelineBase)source;
            ContainerTimelineBase targetTimeline = (ContainerTimelineBase)target;

            // Timeline fields are copied only when they are set in the source, so a zero date or a
            // null resource never overwrites what the target already has.
            if (sourceTimeline.getTimelineDateShow() != 0) {
                targetTimeline.setTimelineDateShow(sourceTimeline.getTimelineDateShow());
            }
            if (sourceTimeline.getTimelineResourceIcon() != null) {
                targetTimeline.setTimelineResourceIcon(sourceTimeline.getTimelineResourceIcon());
            }
            if (sourceTimeline.getTimelineResourceImage() != null) {
                targetTimeline.setTimelineResourceImage(sourceTimeline.getTimelineResourceImage());
            }
        }

        // properties
        ArrayList<ContentProperty> finalProperties = new ArrayList<>(target.getProperties());

        for (ContentProperty property : source.getProperties()) {
            for (int i = 0; i < finalProperties.size(); i++) {
                if (finalProperties.get(i).getName().equals(property.getName())) {
                    finalProperties.remove(i);
                    break;
                }
            }
            finalProperties.add(property);
        }

        target.setProperties(finalProperties);
    }

    /**
     * Parses decimal components in "r,g,b" or "a,r,g,b" form; three components give alpha 255.
     * "128,255,0,0" is half-transparent red. Null or fewer than three parts gives 0. Five or more
     * parts use the first three as r, g and b. Non-numeric parts, including ones with spaces,
     * throw NumberFormatException.
     */
    protected int convertStringToColor(String value) {
        int result = 0;

        if (value != null) {
            String[] rgb = value.split(",");
            if (rgb.length >= 3) {
                int a = 255;
                int r = 0;
                int g = 0;
                int b = 0;
                if (rgb.length == 4) {
                    a = Integer.parseInt(rgb[0]);
                    r = Integer.parseInt(rgb[1]);
                    g = Integer.parseInt(rgb[2]);
                    b = Integer.parseInt(rgb[3]);
                } else {
                    r = Integer.parseInt(rgb[0]);
                    g = Integer.parseInt(rgb[1]);
                    b = Integer.parseInt(rgb[2]);
                }
                result = Color.argb(a, r, g, b);
            }
        }

        return result;
    }

    /**
     * Null or empty text gives 0; anything else goes through parseInt, which throws on non-numeric
     * text.
     */
    private Integer convertStringToInt(String value) {
        Integer result = 0;

        if (value != null && value.length() != 0) {
            result = Integer.parseInt(value);
        }

        return  result;
    }

    /**
     * Accepts a comma as the decimal separator, so "12,5" gives 12.5; null gives 0.
     */
    private float convertStringToFloat(String value) {
        if (value == null) {
            return 0;
        } else {
            return Float.parseFloat(value.replace(",", "."));
        }
    }

    private CustomView.Point convertStringToPoint(String value) {
        if (value == null) {
            return new CustomView.Point(0, 0);
        }

        // Every dot becomes a comma before splitting, and exactly two parts are required. "10,20"
        // gives (10, 20), but "10.5,20" splits into three parts and gives (0, 0). Each part is
        // truncated toward zero by the int cast.
        value = value.replace(".", ",");
        String[] array = value.split(",");
        if (array.length != 2) {
            return new CustomView.Point(0, 0);
        }
        int x = (int)convertStringToFloat(array[0]);
        int y = (int)convertStringToFloat(array[1]);

        return new CustomView.Point(x, y);
    }

    private ContainerMap.Coordinate convertStringToCoordinate(String value) {
        // A throwaway ContainerMap is created only to instantiate its inner Coordinate class. The
        // result defaults to 0,0.
        ContainerMap.Coordinate coordinate = (new ContainerMap()).new Coordinate();
        coordinate.setLatitude(0);
        coordinate.setLongitude(0);

        if (value == null) {
            return coordinate;
        }

        // Splits on commas only, so the parts must use dots: "1.5,2.25" gives latitude 1.5 and
        // longitude 2.25, passed through float precision. Any part count other than two returns
        // 0,0.
        String[] array = value.split(",");
        if (array.length != 2) {
            return coordinate;
        }
        double x = convertStringToFloat(array[0]);
        double y = convertStringToFloat(array[1]);
        coordinate.setLatitude(x);
        coordinate.setLongitude(y);

        return coordinate;
    }

    private void loadTimelineBase(ContainerTimelineBase containerItem) {
        // Fills a timeline item from the indexed container with the same identifier. It does
        // nothing when the identifier is null or not indexed, or when the item is itself the
        // indexed instance.
        if (containerItem.getIdentifier() == null) {
            return;
        }

        ContainerBase foundContainer = _allContainers.get(containerItem.getIdentifier());
        if (foundContainer == null) {
            return;
        }

        if (foundContainer == containerItem) {
            return;
        }

        ContainerBase source = foundContainer;
        // When the indexed container is a plain ContainerTimelineBase, it is copied first and its
        // parent second. The parent's content type, title, children and color therefore win, and
        // its properties override same-named ones.
        if (foundContainer.getClass() == ContainerTimelineBase.class) {
            source = (ContainerBase) foundContainer.getParent();
        }

        if (foundContainer != source) {
            copyFromSourceContainerToTargetContainer(foundContainer, containerItem);
        }

        copyFromSourceContainerToTargetContainer(source, containerItem);
    }

    private void unloadTimelineBase(ContainerTimelineBase containerItem) {

    }

    private void loadUsers(ContainerUsers containerItem) {
        // An item that already has a title is left alone. Otherwise it takes the title of the
        // first ContainerUsers found while iterating the index, whose order is unspecified.
        if (containerItem.getTitle() != null) {
            return;
        }
        for (ContainerBase container : _allContainers.values()) {
            if (container instanceof ContainerUsers) {
                containerItem.setTitle(container.getTitle());
                break;
            }
        }
    }

    private void unloadUsers(ContainerUsers containerItem) {

    }

    private void loadHelp(ContainerHelp containerItem) {
        // An item that is itself indexed is skipped. Other help items copy from the first indexed
        // ContainerHelp.
        if (_allContainers.values().contains(containerItem)) {
            return;
        }

        for (ContainerBase container : _allContainers.values()) {
            if (container instanceof ContainerHelp) {
                copyFromSourceContainerToTargetContainer(container, containerItem);
                break;
            }
        }
    }

    private void unloadHelp(ContainerHelp containerItem) {

    }

    private void loadTimeline(ContainerTimeline containerItem) {
        // Only items without an identifier are filled. The item's own children are saved and
        // restored, so the copy brings title, properties and the rest, but not the indexed
        // timeline's children.
        if (containerItem.getIdentifier() != null) {
            return;
        }

        for (ContainerBase container : _allContainers.values()) {
            if (container instanceof ContainerTimeline) {
                ContainerTimeline containerTimeline = (ContainerTimeline)container;
                ArrayList<ContentContainer> saveChildren = containerItem.getChildren();
                copyFromSourceContainerToTargetContainer(containerTimeline, containerItem);
                containerItem.setChildren(saveChildren);
                break;
            }
        }
    }

    private void loadText(ContainerText containerItem) {
        // The "Text" property must exist, since its value is read without a null check. A null or
        // empty value is passed to setText unchanged.
        String textToShow = containerItem.getPropertyWithName("Text").getValue();

        if (textToShow != null && textToShow.length() > 0) {
            // metadata placeholders
            Pattern metadataPattern = Pattern.compile("\\{metadata_([0-9]+)\\}");
            while (true) {
                Matcher metadataMatcher = metadataPattern.matcher(textToShow);
                if (!metadataMatcher.find()) {
                    break;
                }

                String metadataLookUpText = metadataMatcher.group();
                String metadataIdString = metadataMatcher.group(1);

                Integer metadataId = 0;
                try {
                    // An id too large for an Integer throws here and stays 0. Like an id of 0 or a
                    // value the user does not have, it is replaced with empty text.
                    metadataId = Integer.valueOf(metadataIdString);
                } catch (Exception ex) {

                }

                String metadataLookUp = null;
                if (metadataId > 0) {
                    metadataLookUp = _model.getUser().getValueForMetadata(metadataId);
                }
                if (metadataLookUp == null) {
                    metadataLookUp = "";
                }

                textToShow = textToShow.replace(metadataLookUpText, metadataLookUp);
            }
        }
        containerItem.setText(textToShow);
    }

    //endregion

    //=============================================================================================
    //region overwritten Methods

    @Override
    protected void initializeContainer(ContainerBase containerItem) {
        // Moments items receive the children list of the first indexed ContainerMoments.
        super.initializeContainer(containerItem);

        if (containerItem instanceof ContainerMoments) {
            for (ContentContainer container : _allContainers.values()) {
                if (container instanceof ContainerMoments) {
                    containerItem.setChildren(container.getChildren());
                    break;
                }
            }
        }
    }

    @Override
    protected void loadContainer(ContainerBase containerItem) {
        super.loadContainer(containerItem);

        // Each loaded container gets four relay commands bound to itself and this handler.
        // relayCommandCanExecute and relayCommandExecute tell them apart by identity against these
        // fields.
        containerItem.setCommandQAndA(new RelayCommand(containerItem, this));
        containerItem.setCommandPolling(new RelayCommand(containerItem, this));
        containerItem.setCommandMoments(new RelayCommand(containerItem, this));
        containerItem.setCommandFeedback(new RelayCommand(containerItem, this));

        if (_languageContainer != null) {
            containerItem.setSharingTextTwitter(_languageContainer.getSharingTextTwitter());
        }

        // This runs in addition to the type branch below, because a container can be both a
        // timeline item and one of those types.
        if (containerItem instanceof ContainerTimelineBase) {
            loadTimelineBase((ContainerTimelineBase)containerItem);
        }

        if (containerItem instanceof ContainerUsers) {
            loadUsers((ContainerUsers) containerItem);
        } else if (containerItem instanceof ContainerHelp) {
            loadHelp((ContainerHelp) containerItem);
        } else if (containerItem instanceof ContainerTimeline) {
            loadTimeline((ContainerTimeline) containerItem);
        } else if (containerItem instanceof ContainerText) {
            loadText((ContainerText) containerItem);
        }
    }

    @Override
    protected void unloadContainer(ContainerBase containerItem) {
        super.unloadContainer(containerItem);

        // Mirrors loadContainer by disposing the four commands it created. The unload helpers it
        // calls have empty bodies.
        commandDispose(containerItem.getCommandQAndA());
        commandDispose(containerItem.getCommandPolling());
        commandDispose(containerItem.getCommandMoments());
        commandDispose(containerItem.getCommandFeedback());

        if (containerItem instanceof ContainerTimelineBase) {
            unloadTimelineBase((ContainerTimelineBase)containerItem);
        }

        if (containerItem instanceof ContainerUsers) {
            unloadUsers((ContainerUsers) containerItem);
        } else if (containerItem instanceof ContainerHelp) {
            unloadHelp((ContainerHelp) containerItem);
        }
    }

    @Override
    public boolean canSelectContainer(ContainerBase container) {
        // A phone number can be selected only if it is present, the device reports a line-1
        // number, and the number matches Android's PHONE pattern.
        if (container instanceof ContainerPhone) {
            ContainerPhone containerPhone = (ContainerPhone) container;
            if (containerPhone.getNumber() == null) {
                return false;
            }
            TelephonyManager tMgr =(TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if (mPhoneNumber == null) {
                return false;
            }
            return Patterns.PHONE.matcher(containerPhone.getNumber()).matches();
        } else if (container instanceof ContainerGallery) {
            return false;
        } else if (container instanceof ContainerMap) {
            return true;
        } else if (container instanceof ContainerLink) {
            ContainerLink containerLink = (ContainerLink)container;
            // A Container link delegates to its target. Moments and Inbox ask their commands. An
            // Unknown link is selectable if some handler's identifier lookup finds its target
            // name.
            switch (containerLink.getType()) {
                case Container:
                    return canSelectContainerAll(containerLink.getTarget());
                case Website:
                case QRCode:
                case Agenda:
                case Profile:
                case Logout:
                case Likes:
                case Abstracts:
                    return true;
                case Moments:
                    return (container.getCommandMoments() != null && container.getCommandMoments().canExecute(null));
                case Inbox:
                    return (container.getCommandInbox() != null && container.getCommandInbox().canExecute(null));
                case Unknown:
                    return (containerLink.getTargetName() != null && createContainerWithIdentifierAll(containerLink.getTargetName()) != null);
                default:
                    return false;
            }
        } else if (container instanceof ContainerGallery) {
            return false;
        } else if (container instanceof ContainerLocation) {
            return true;
        } else if (container instanceof ContainerWebsite && ((ContainerWebsite)container).getPath() != null) {
            return true;
        } else if (container instanceof ContainerPDF) {
            // A PDF is accepted when its file exists. Otherwise, like a website without a path, it
            // falls through to the checks below.
            if (((ContainerPDF) container).getFilePathPDF() != null && new File(((ContainerPDF) container).getFilePathPDF()).exists()) {
                return true;
            }
        }

        // Second decision chain for the types the first chain did not settle.
        if (container instanceof ContainerSession) {
            return (container.getChildren().size() > 0);
        } else if (container instanceof ContainerSpeaker) {
            ContainerSpeaker containerSpeaker = (ContainerSpeaker)container;
            return ((containerSpeaker.getUserIdentifierString() != null && containerSpeaker.getUserIdentifierString().length() > 0)
                    || (containerSpeaker.getChildren() != null && containerSpeaker.getChildren().size() > 0));
        } else if (container instanceof ContainerFolder && container.getClass() != ContainerFolder.class) {
            return true;
        }

        // A container with no identifier or one not in the index, such as one created at runtime,
        // is selectable. An indexed container is selectable only if it has children.
        return container.getIdentifier() == null || !_allContainers.containsKey(container.getIdentifier()) || container.getChildren().size() > 0;
    }

    @Override
    public boolean selectContainer(ContainerBase container) {
        if (container instanceof ContainerPhone) {
            ContainerPhone containerPhone = (ContainerPhone) container;

            // Calls the number directly through ACTION_CALL from the shared activity.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", containerPhone.getNumber(), null));
            MainActivity.getSharedActivity().startActivity(intent);
            return true;
        } else if (container instanceof ContainerPDF) {
            ContainerPDF containerPDF = (ContainerPDF)container;

            // The stored resource path has its extension stripped (see the load), so the cache
            // copy gets ".pdf" appended. An existing copy is reused and is not refreshed from the
            // source.
            File fileSource = new File(containerPDF.getFilePathPDF());
            File fileDestination = new File(Globals.directoryCache(), fileSource.getName() + ".pdf");
            if (!fileDestination.exists()) {
                Globals.copy(fileSource, fileDestination);
            }

            if (fileDestination.exists()) {
                // The file is shared through FileProvider under the authority "<package>.provider"
                // with read permission granted. The PDF is pushed onto the opened stack whether or
                // not a viewer app was found.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", fileDestination);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    MainActivity.getSharedActivity().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), R.string.NoAppForPDF, Toast.LENGTH_LONG).show();
                }

                _model.getOpenedContainers().push(containerPDF);
            }
            return true;
        } else if (container instanceof ContainerLink) {
            ContainerLink containerLink = (ContainerLink)container;

            switch (containerLink.getType()) {
                case Container:
                    // Container links open their resolved target through the user's select
                    // command, and only if that command allows it.
                    if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(containerLink.getTarget())) {
                        _model.getUser().getCommandSelect().execute(containerLink.getTarget());
                    }
                    break;
                case Website:
                    Uri uri = Uri.parse(containerLink.getTargetName());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    MainActivity.getSharedActivity().startActivity(intent);
                    return true;
                case Unknown:
                    // An Unknown link first tries a cross-handler identifier lookup. It then falls
                    // back to a stored target, and finally to opening the target name as a URI.
                    if (containerLink.getTargetName() != null) {
                        ContainerBase newContainer = BaseHandler.createContainerWithIdentifierAll(containerLink.getTargetName());
                        if (newContainer != null) {
                            if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(newContainer)) {
                                _model.getUser().getCommandSelect().execute(newContainer);
                                return true;
                            }
                        }
                    }
                    if (containerLink.getTarget() != null) {
                        if (_model.getUser().getCommandSelect().canExecute(containerLink.getTarget())) {
                            _model.getUser().getCommandSelect().execute(containerLink.getTarget());
                        } else {
                            return false;
                        }
                    } else {
                        Uri targetUri = Uri.parse(containerLink.getTargetName());

                        Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                        targetIntent.setData(targetUri);
                        MainActivity.getSharedActivity().startActivity(targetIntent);
                        return true;
                    }
                    break;
                case Logout:
                    // A temporary profile container is initialized and loaded only to obtain its
                    // logout command.
                    ContainerProfile containerProfile = new ContainerProfile();
                    initializeContainerAll(containerProfile);
                    loadContainerAll(containerProfile);

                    if (containerProfile.getCommandLogout() != null && containerProfile.getCommandLogout().canExecute(null)) {
                        containerProfile.getCommandLogout().execute(null);
                    }
                    break;
                case Profile:
                    ContainerProfile profile = new ContainerProfile();
                    initializeContainerAll(profile);
                    if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(profile)) {
                        _model.getUser().getCommandSelect().execute(profile);
                    }
                    break;
                case QRCode:
                case Agenda:
                case Likes:
                    // QR code, agenda and likes all open a fresh dashboard. The inner switch only
                    // picks which tab it shows first.
                    ContainerDashboard dashBoard = new ContainerDashboard();
                    initializeContainerAll(dashBoard);

                    switch (containerLink.getType()) {
                        case QRCode:
                            dashBoard.setTabVisibleAtStart(ContainerDashboard.Tabs.QRCode);
                            break;
                        case Agenda:
                            dashBoard.setTabVisibleAtStart(ContainerDashboard.Tabs.Agenda);
                            break;
                        case Likes:
                            dashBoard.setTabVisibleAtStart(ContainerDashboard.Tabs.Likes);
                            break;
                        default:
                            break;
                    }

                    if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(dashBoard)) {
                        _model.getUser().getCommandSelect().execute(dashBoard);
                    }
                    break;
                case Moments:
                    // Moments and Inbox execute without null checks. canSelectContainer returns
                    // true for these types only when the command exists and can execute.
                    container.getCommandMoments().execute(null);
                    break;
                case Inbox:
                    container.getCommandInbox().execute(null);
                    break;
                case Abstracts:
                    if (_allContainers != null) {
                        // Opens the first ContainerAbstracts found while iterating the index,
                        // whose order is unspecified.
                        for (ContentContainer contentContainer : _allContainers.values()) {
                            if (contentContainer instanceof ContainerAbstracts) {
                                if (_model.getUser().getCommandSelect().canExecute(contentContainer)) {
                                    _model.getUser().getCommandSelect().execute(contentContainer);
                                }
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        } else if (container instanceof ContainerLocation) {
            ContainerLocation containerLocation = (ContainerLocation)container;

            // The query is formatted with the US locale so decimals use dots; latitude 1.5 and
            // longitude 2.25 give "q=1.500000,2.250000". Without location data, the plain maps
            // page opens.
            Intent intent = containerLocation.hasLocationInformation()
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", containerLocation.getLatitude(), containerLocation.getLongitude())))
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));

            try {
                MainActivity.getSharedActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getContext(), R.string.NoAppForMap, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // All other container types use the base handler's selection.
        return super.selectContainer(container);
    }

    @Override
    protected ContainerBase createContainerWithIdentifier(String identifier) {
        // This handler's part of the cross-handler identifier lookup: returns the indexed
        // container, or null.
        if (_allContainers.containsKey(identifier)) {
            return _allContainers.get(identifier);
        } else {
            return null;
        }
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object obj) {
        // The command's object must be the ContainerBase it was created for in loadContainer,
        // since both the cast and the identity checks depend on it.
        ContainerBase parent = (ContainerBase) command.getObject();
        if (command == parent.getCommandQAndA() || command == parent.getCommandPolling()) {
            if (_languageContainer == null) {
                return false;
            }
            // Q&A and polling can run only when the language container provides a non-empty URL
            // for that command.
            String url = command == parent.getCommandQAndA() ? _languageContainer.getUrlQuestions() : _languageContainer.getUrlPolling();
            return (url != null && url.length() > 0);
        } else if (command == parent.getCommandFeedback()) {
            ContainerBase feedback = null;
            if (command == parent.getCommandFeedback()) {
                feedback = _feedbackContainer;
            }
            // Feedback can run only when a {feedback} container was found and the user's select
            // command accepts it.
            return (feedback != null && _model.getUser().getCommandSelect().canExecute(feedback));
        } else if (command == ((ContainerBase)command.getObject()).getCommandMoments()) {
            // Moments is disabled while a ContainerMoments is already on top of the opened stack.
            // Otherwise it depends on whether the first indexed moments container has children.
            if (_model.getOpenedContainers().peek() instanceof ContainerMoments) {
                return false;
            }
            for (ContentContainer containerContainer : _allContainers.values()) {
                if (containerContainer instanceof ContainerMoments) {
                    return containerContainer.getChildren().size() > 0;
                }
            }
            return false;
        }
        return super.relayCommandCanExecute(command, obj);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object obj) {
        // The base class handles the command first, and the branches below then act on this
        // handler's four commands.
        super.relayCommandExecute(command, obj);

        ContainerBase parent = (ContainerBase) command.getObject();
        if (command == parent.getCommandQAndA() || command == parent.getCommandPolling()) {
            // canExecute has already confirmed a language container and a non-empty URL. If a
            // website with the same path is already open, the stack pops back to it instead of
            // pushing a duplicate.
            String url = command == parent.getCommandQAndA() ? _languageContainer.getUrlQuestions() : _languageContainer.getUrlPolling();
            for (ContainerBase containerCheck : _model.getOpenedContainers()) {
                if (containerCheck instanceof ContainerWebsite) {
                    ContainerWebsite containerWebsite = (ContainerWebsite)containerCheck;
                    if (containerWebsite.getPath() != null && url.equals(containerWebsite.getPath())) {
                        if (_model.getOpenedContainers().peek() != containerWebsite) {
                            _model.getOpenedContainers().popTo(containerWebsite);
                        }
                        return;
                    }
                }
            }

            // Otherwise a new personalized website is created, titled with the localized Q&A or
            // polling string, and pushed.
            ContainerWebsite website = (ContainerWebsite)initializeContainerAll(new ContainerWebsite());
            website.setTitle(getContext().getString(command == parent.getCommandQAndA() ? R.string.WebsiteTitleQAndA : R.string.WebsiteTitlePolling));
            website.setIsPersonalized(true);
            website.setPath(url);

            _model.getOpenedContainers().push(website);
        } else if (command == parent.getCommandFeedback()) {
            ContainerBase feedback = null;
            if (command == parent.getCommandFeedback()) {
                feedback = _feedbackContainer;
            }
            if (feedback != null) {
                _model.getUser().getCommandSelect().execute(feedback);
            }
        } else if (command == ((ContainerBase)command.getObject()).getCommandMoments()) {
            showContainerWithClass(ContainerMoments.class);
        }
    }

    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> observableCollection, Object object) {
        super.observableCollectionDidRemoveObject(observableCollection, object);

        // When a resource leaves the missing list and its file now exists, every indexed container
        // holding a resource with the same hash raises a change notification named after that
        // property. Resources whose file is still absent are ignored.
        if (observableCollection == _model.getProject().getMissingResources()) {
            ContentResource resource = (ContentResource)object;
            if (!new File(resource.getValue()).exists()) {
                return;
            } else {
                for (ContainerBase containerContainer : _allContainers.values()) {
                    for (ContentProperty property : containerContainer.getProperties()) {
                        if (property instanceof ContentResource) {
                            ContentResource resourceDownloaded = (ContentResource) property;
                            if (resourceDownloaded.getHash().equals(resource.getHash())) {
                                containerContainer.notify(resourceDownloaded.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public ContentContainer createContainerForType(String typeName) {
        // typeName must not be null, because the first comparison calls equals on it. Four type
        // names map to fixed classes.
        if (typeName.equals("Language")) {
            return new ContainerContent();
        } else if ("GeoFencing".equals(typeName)) {
            return new ContainerBeacon();
        } else if ("Photobooth".equals(typeName)) {
            return new ContainerMoments();
        } else if ("Search".equals(typeName)) {
            return new ContainerSearchInput();
        }
        Class<?> containerClass = null;

        try {
            // Any other type is resolved by reflection: "Base" in ContainerBase's full class name
            // is replaced by the type name, so "Speaker" gives
            // com.alsator.p865.valueObjects.ContainerSpeaker.
            containerClass = Class.forName(ContainerBase.class.getName().replace("Base", typeName));
        } catch (Exception ex) {

        }

        if (containerClass != null) {
            try {
                return (ContainerBase) containerClass.newInstance();
            } catch (Exception ex) {

            }
        }

        // A missing class, a failed instantiation or a failed cast ends here. The plain
        // ContainerBase returned is hidden during the load.
        return new ContainerBase();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The base class sees the event first.
        super.propertyChange(event);

        if (_model == null) {
            return;
        }

        if (event.getSource() == _model.getUser()) {
            if (event.getPropertyName().equals("metadatas")) {
                // Reloads when the category value appeared, disappeared or changed. Both null, or
                // loaded "A" with current "A", means no reload. Loaded "A" with current "A###B",
                // or loaded "A" with current null, means reload.
                if (_categoriesContentIsLoadedFor != null || _model.getUser().getValueForMetadata(15) != null) {
                    String userCategories = _model.getUser().getValueForMetadata(15);
                    if (userCategories == null || _categoriesContentIsLoadedFor == null || !userCategories.equals(_categoriesContentIsLoadedFor)) {
                        loadContentAndUpdateTimeline(true);
                    }
                }
            } else if (event.getPropertyName().equals("isAuthenticated")) {
                // Only a change to unauthenticated reloads. That load resets the language and
                // category state and returns before parsing.
                if (!_model.getUser().getIsAuthenticated()) {
                    loadContentAndUpdateTimeline(true);
                }
            } else if (event.getPropertyName().equals("state")) {
                // A user state of 70 also triggers a full reload.
                if (_model.getUser().getState() == 70) {
                    loadContentAndUpdateTimeline(true);
                }
            }
        } else if (event.getSource() == _model.getProject() && event.getPropertyName().equals("timestamp")) {
            // A new timestamp is persisted before the reload. Loads change the timestamp only with
            // the listener detached, so they do not come back here.
            baseHandlerSettingsSave(SettingsKeyTimestamp, String.valueOf(_model.getProject().getTimestamp()));
            loadContentAndUpdateTimeline(true);
        }
    }

    //endregion
}
