/*
 * Stand-in for the OpenVPN library's config parser, which no registry serves. It does the real
 * work: it reads OpenVPN client config text, one directive a line, where # and ; start comments
 * and <name>...</name> holds an inline file, and builds a VpnProfile with the remote that it names.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String name = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while (!("</" + name + ">").equals(line = br.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("No closing tag found for <" + name + ">");
                    }
                    body.append(line).append('\n');
                }
                options.put(name, Arrays.asList(name, body.toString()));
                continue;
            }
            List<String> args = Arrays.asList(line.split("\\s+"));
            options.put(args.get(0), args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) {
            throw new ConfigParseError("The config names no remote server");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        return profile;
    }
}
