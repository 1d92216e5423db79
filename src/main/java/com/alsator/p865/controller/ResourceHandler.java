/*
 * Works as a loop with the request handler. Each resource added to the project's missing list
 * becomes a RequestResource queued on the model's requests. When that request reappears in the
 * completed collection, this handler removes it there. It takes the resource off the missing list
 * only if the downloaded file now exists.
 */
package com.alsator.p865.controller;

import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestResource;
import com.velsania.ContentResource;

import java.io.File;
import java.util.Collection;

/**
 * Downloads the project's missing resources from the backend, one request a resource, and takes
 * each off the missing list once its file exists, so the screens that show it refresh.
 */
public class ResourceHandler extends BaseHandler {

	public ResourceHandler() {
		_model.getProject().getMissingResources().addListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	public void dispose() {
		_model.getProject().getMissingResources().removeListener(this);
		_model.getCompletedRequests().removeListener(this);
		super.dispose();
	}

	private void download(ContentResource resource) {
		// Only requests still queued count, matched by context identity; a resource whose earlier
		// request has already completed gets a new one.
		for (Object request : _model.getRequests()) { // ignore if already requesting
			if (request instanceof RequestResource && ((RequestResource)request).getContext() == resource) return;
		}
		RequestResource request = new RequestResource();
		// Forms the download name, so hash "ab12" with extension "png" gives "ab12.png".
		request.setHashWithExtension(resource.getHash() + "." + resource.getExtension());
		// The resource's value is used as the target file path.
		request.setDownloadPath(new File(resource.getValue()));
		request.setContext(resource);
		_model.getRequests().add(request);
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
		if (collection == _model.getProject().getMissingResources()) {
			download((ContentResource)object);
		} else if (collection == _model.getCompletedRequests() && object instanceof RequestResource) {
			RequestResource request = (RequestResource)object;
			// Completed resource requests without a ContentResource context are left in the
			// collection.
			if (!(request.getContext() instanceof ContentResource)) return;
			collection.remove(object);
			// After a failed download the file is absent, so the resource stays on the missing
			// list.
			if (request.getDownloadPath().exists()) {
				_model.getProject().getMissingResources().remove(request.getContext());
			}
		}
	}

	@Override
	public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<?> values) {
		// Bulk adds are handled only for the missing list.
		if (collection == _model.getProject().getMissingResources()) {
			for (Object resource : values) {
				download((ContentResource)resource);
			}
		}
	}
}
