/*
 * ConfigDownloader reports ING for every chunk, then ends each download with exactly one SUCCESS
 * or FAIL.
 */
package com.calvinia.muscle.editor.util;

/**
 * State of a downloadable resource (filter, sticker, tutorial, banner): ING while it is fetched,
 * then SUCCESS or FAIL. A null state means not fetched yet.
 */
public enum DownloadState {
    ING,
    SUCCESS,
    FAIL
}
