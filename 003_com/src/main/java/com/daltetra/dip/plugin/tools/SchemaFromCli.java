/*
 * Turns the comma-separated columns option into a Schema, where each entry names a column and may
 * give its type.
 */
package com.daltetra.dip.plugin.tools;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SchemaFromCli {

    public static void fillOptions(Options opts) {
        opts.addOption(Option.builder("columns").longOpt("columns").hasArgs().valueSeparator(',').build());
    }

    /**
     * Returns null when the option is absent. Each spec splits at its first '=', so "a,b=STRING"
     * gives columns a and b, both STRING, because a bare name defaults to STRING. An unknown or
     * wrongly cased type name makes Type.valueOf throw IllegalArgumentException.
     */
    public static Schema getSchema(CommandLine cmdLine) {
        if (cmdLine.hasOption("columns")) {
            Schema schema = new Schema();
            String[] columnSpecs = cmdLine.getOptionValues("columns");
            for (String columnSpec: columnSpecs) {
                String typeStr = Type.STRING.name();
                String name;
                int eqPos = columnSpec.indexOf('=');
                if (eqPos >= 0) {
                    name = columnSpec.substring(0, eqPos);
                    typeStr = columnSpec.substring(eqPos + 1);
                } else {
                    name = columnSpec;
                }
                schema.addColumn(name, Type.valueOf(typeStr));
            }
            return schema;
        } else {
            return null;
        }
    }

}
