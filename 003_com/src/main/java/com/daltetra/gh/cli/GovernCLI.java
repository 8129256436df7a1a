/*
 * The Govern command line entry point: main sets DIP_HOME from the environment, configures the
 * application and logging, then looks up the first argument by name and exits with the code the
 * command returns. A command class is instantiated by reflection through its no-arg constructor on
 * each call.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.cli.internalcmd.InitialSetupHome;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Govern command line: dispatches its first argument to the Govern command of that name, as
 * DKU does for the backend's commands. The command receives the whole argument list.
 */
public class GovernCLI {

    /**
     * Insertion order is kept, so the usage and error messages list the commands in the order
     * registered below.
     */
    private static final Map<String, Class<? extends CLICommand>> commands = new LinkedHashMap<>();

    static {
        commands.put(InitDBCommand.COMMAND_NAME, InitDBCommand.class);
        commands.put(UpdateDBCommand.COMMAND_NAME, UpdateDBCommand.class);
        commands.put(ReloadDBCommand.COMMAND_NAME, ReloadDBCommand.class);
        commands.put("remove-user", RemoveUserCommand.class);
        commands.put("user-set-password", SetUserPasswordCommand.class);
        commands.put("encrypt-password", EncryptPasswordCommand.class);
        commands.put("get-cleartext-password", DecryptPasswordCommand.class);
        commands.put("__initial-setup-home", InitialSetupHome.class);
    }

    private static int dispatchOnCommand(String command, String[] args) {
        // The input is lowercased, so "Remove-User" matches; a key registered with uppercase
        // letters could never be reached.
        Class<? extends CLICommand> cmd = commands.get(command.toLowerCase());
        if (cmd == null) {
            System.err.println("Unrecognized command : " + command + ", expected one of " + commands.keySet());
            return 1;
        }
        try {
            // args still holds the command name at index 0.
            return cmd.getDeclaredConstructor().newInstance().execute(args);
        } catch (IOException e) {
            // The end of a command that only printed its help is signalled by DKU's exception.
            if (e.getClass().getEnclosingClass() == DKU.class) return 0;
            e.printStackTrace();
            return 1;
        } catch (Throwable e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static void main(String[] args) throws Exception {
        // System.setProperty throws NullPointerException when DIP_HOME is unset, so the variable
        // must be defined before anything else runs.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        // With no arguments it prints the known commands and returns without calling System.exit.
        if (args.length == 0) {
            System.err.println("Daltetra Govern command-line: " + commands.keySet());
            return;
        }
        System.exit(dispatchOnCommand(args[0], args));
    }
}
