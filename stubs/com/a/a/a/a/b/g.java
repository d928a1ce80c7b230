// Stand-in for the OMID SDK's integration partner (name and version), under its shrunk name.
package com.a.a.a.a.b;

public final class g {

    private final String name;
    private final String version;

    private g(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static g a(String name, String version) {
        return new g(name, version);
    }
}
