// Stand-in for the OEM statistics upload SDK's settings (lib.common.report.ReportConfig); the
// device provides the real one. The app only builds the default one.
package lib.common.report;

public class ReportConfig {

    private ReportConfig() {
    }

    public static class Builder {
        public ReportConfig build() {
            return new ReportConfig();
        }
    }
}
