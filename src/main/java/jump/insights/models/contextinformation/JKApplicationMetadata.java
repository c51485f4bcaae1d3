/*
 * Immutable holder of application name, environment, version and OS version, set once by the
 * constructor and read through getters. The constructor takes osVersion first, then name,
 * environment and version.
 */
package jump.insights.models.contextinformation;

public class JKApplicationMetadata {

    private String environment;
    private String name;
    private String osVersion;
    private String version;

    public JKApplicationMetadata(String osVersion, String name, String environment, String version) {
        this.osVersion = osVersion;
        this.name = name;
        this.environment = environment;
        this.version = version;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getName() {
        return name;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getVersion() {
        return version;
    }
}
