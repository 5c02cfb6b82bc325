/*
 * Stand-in for libsu (com.topjohnwu.superuser), which no registry serves: a root shell is the
 * device's, so this one answers as a rooted device, prints each command it is given and runs none
 * of them on this machine. It keeps the files that commands write with "echo VALUE > PATH" in
 * memory, so that a later "cat PATH" reads them back; any other command succeeds with no output.
 * Only the members that the project calls.
 */
package com.topjohnwu.superuser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every Shell built here is one DeviceShell over one static map of written files. An echo in any
 * job shows up in a later cat from any shell. After close, exec returns JOB_NOT_EXECUTED with no
 * output.
 */
public abstract class Shell implements AutoCloseable {

    private static final Map<String, String> FILES = new ConcurrentHashMap<>();
    private static final Pattern ECHO = Pattern.compile("^echo\\s+(.*?)\\s*>\\s*(\\S+)$");
    private static final Pattern CAT = Pattern.compile("^cat\\s+(\\S+)$");

    public abstract boolean isRoot();

    public abstract Job newJob();

    @Override
    public abstract void close();

    public abstract static class Job {
        public abstract Job add(String... commands);

        public abstract Job to(List<String> output);

        public abstract Result exec();
    }

    public abstract static class Result {
        public static final int JOB_NOT_EXECUTED = -1;

        public abstract int getCode();

        public abstract List<String> getOut();

        public boolean isSuccess() {
            return getCode() == 0;
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * The timeout is ignored here, while libsu applies it when it starts the shell.
         */
        public Builder setTimeout(long seconds) {
            return this;
        }

        /**
         * The command is ignored and a rooted shell is always returned, so NoShellException never
         * comes from here, unlike libsu.
         */
        public Shell build(String... command) {
            return new DeviceShell();
        }
    }

    private static final class DeviceShell extends Shell {
        private volatile boolean closed;

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public Job newJob() {
            return new Job() {
                private final List<String> commands = new ArrayList<>();
                private List<String> output;

                @Override
                public Job add(String... more) {
                    commands.addAll(Arrays.asList(more));
                    return this;
                }

                @Override
                public Job to(List<String> out) {
                    output = out;
                    return this;
                }

                @Override
                public Result exec() {
                    List<String> out = output != null ? output : new ArrayList<>();
                    int code = closed ? Result.JOB_NOT_EXECUTED : 0;
                    if (!closed) {
                        for (String command : commands) {
                            System.out.println("[root shell stand-in] " + command);
                            out.addAll(answer(command.trim()));
                        }
                    }
                    return result(code, out);
                }
            };
        }

        private static List<String> answer(String command) {
            Matcher echo = ECHO.matcher(command);
            if (echo.matches()) {
                FILES.put(echo.group(2), echo.group(1).replaceAll("^[\"']|[\"']$", ""));
                return Collections.emptyList();
            }
            Matcher cat = CAT.matcher(command);
            if (cat.matches() && FILES.containsKey(cat.group(1))) {
                return Collections.singletonList(FILES.get(cat.group(1)));
            }
            return Collections.emptyList();
        }

        private static Result result(int code, List<String> out) {
            return new Result() {
                @Override
                public int getCode() {
                    return code;
                }

                @Override
                public List<String> getOut() {
                    return out;
                }
            };
        }
    }
}
