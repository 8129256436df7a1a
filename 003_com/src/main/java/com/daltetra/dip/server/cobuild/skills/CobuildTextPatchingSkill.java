/*
 * Defines a Spring component skill whose instructions describe the simplified line-hash patch
 * format used to edit text content. A patch starts with a `base=` line naming the hash of the
 * content last read, followed by hunks. Each hunk names an inclusive range of original lines by
 * their line-hash tokens and replaces that whole range with the lines that follow its header. Only
 * the name, description, content and an empty keyword list are set here; privileges, capabilities,
 * tools and categories are left to whatever CobuildSkill provides.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CobuildTextPatchingSkill extends CobuildSkill {

    /**
     * Unlike the SQL and webapp skills, which override skillName(), this skill passes its name to
     * the superclass constructor.
     */
    public CobuildTextPatchingSkill() {
        super("text-patching");
    }

    @Override
    public String description() {
        // A fixed description telling the agent when to load these patching rules; the other
        // skills' instructions, such as the SQL skill's payload-update steps, refer to this
        // line-hash format.
        return "Use this skill to understand how to create simplified text patches that are expected by certain tools to modify text content such as documentation or code.";
    }

    @Override
    public String content() {
        return """
                # Patch format
                DSS documentation and code can be patched using a simplified patch format relying on line hashes to locate hunks within the original content. A line hash is
                a prefix in the form of `lineNumberToken:shortLineContentHash|` (e.g. `2:9df|`). It allows uniquely identifying a line in the original content. Line hashes
                of the original content will be returned for all lines by the tool that reads the files' content. Line number tokens can be zero-padded (e.g. `02:9df`)
                and must be copied exactly as-is.

                The format of a patch is as follows:
                - the first line is in the form of `base=[baseMd5]`, where `baseMd5` is the hash of the original content as returned by the last call to the read tool.
                - the second line is always a hunk start line
                - a hunk start line is in the form of `hunk#from=[hashLine]#to=[hashLine]?` (e.g. `hunk#from=2:aaa#to=3:bbb`). It indicates the range of lines of the
                  original content that we want to replace with new/modified content. `from` and `to` are both inclusive. Set `to` to the last line's hash to select
                  all lines from a given line to the end. DO NOT include any hash in replacement lines, write them exactly as you would
                   like them to be in the output file, including the indentation.
                - after a hunk start, insert the replacement lines that need to be present in the patched code
                - after replacement lines, you can create a new hunk or stop there

                **Important rules to avert a patch application failure:**
                - always copy line hashes EXACTLY as they appear in the read tool's output, including leading zeros (e.g. `009:eaf`)
                - treat line hashes as opaque tokens: never normalize or recompute them (`001:abc` must stay `001:abc`, never `01:abc` or `1:abc`)
                - `from` and `to` must be verbatim copies of hashes from the read output; do not invent new hash tokens
                - hunks should always be in the same order as the original code
                - DO NOT include removed lines (prefixed with -), and DOT NOT prefix added lines with the + character. In Daltetra's patching format, each hunk entirely
                  replaces existing lines within the line hash range of the hunk. The new lines are exactly the lines contained in the hunk after its header, so there should
                  not be any unwanted prefix on hunk lines.

                #### Concrete example

                Original content with line hashes:

                ```
                1:061|def greet():
                2:9df|    print("Hello world!")
                3:e20|    print("Isn't life wonderful?")
                4:d41|
                5:3e3|def bark():
                6:e18|    print("Woof!")
                ```

                Patch:

                ```
                base=e4be9f018d638570b54a5f9f334412ee
                hunk#from=2:9df#to=3:e20
                    print("Hello my friends!")
                hunk#from=5:3e3#to=6:e18
                def meow():
                    print("Meeooooow!")
                ```

                Output:

                ```
                def greet():
                    print("Hello my friends!")

                def meow():
                    print("Meeooooow!")
                ```
                """;
    }

    /**
     * Returns an immutable empty list, so this skill supplies no keyword phrases, unlike the SQL
     * and webapp skills, which each list several.
     */
    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of();
    }
}
