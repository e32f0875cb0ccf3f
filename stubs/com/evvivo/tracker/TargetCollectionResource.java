package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's target collection: the file of objects an object tracker looks for.
 */
public class TargetCollectionResource {

    private final String url;

    TargetCollectionResource(String url) {
        this.url = url;
    }
}
