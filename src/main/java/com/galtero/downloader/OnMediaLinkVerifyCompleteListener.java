/*
 * Callbacks reporting whether the checked media link's URL passed or failed verification.
 */
package com.galtero.downloader;

import com.galtero.structure.links.Link;

/**
 * Result of MediaLinksVerifier's check of a media link's URL.
 */
public interface OnMediaLinkVerifyCompleteListener {
	void onMediaLinkVerifySuccess(Link link);

	void onMediaLinkVerifyFail(Link link);
}
