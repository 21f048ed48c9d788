// Stand-in for the album library's media filter: which kinds of media a list holds or a picker shows.
package com.prilaren.album.bean;

public enum MediaType {
    ALL,
    IMAGE,
    VIDEO,
}
