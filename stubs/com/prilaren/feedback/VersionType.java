// Stand-in for the feedback library's build flavours (which store and region a build is for).
package com.prilaren.feedback;

public enum VersionType {
    VERSION_CN,
    VERSION_GP,
}
