/*
 * Builds random IDs shaped adverb-adjective-noun from three fixed word lists, using one Random
 * shared by all calls. generateId draws a single candidate. generateIdNoDuplicate keeps drawing
 * candidates and checks each against a list of taken IDs, for a bounded number of attempts. If
 * every attempt collides, it hands the last candidate and all taken IDs to StringTransmogrifier
 * and returns what that gives back.
 */
package com.daltetra.dip.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class HumanReadableIdGenerator {
    
    /**
     * How many candidates generateIdNoDuplicate checks against the taken list before it stops
     * drawing new ones and falls back to StringTransmogrifier.
     */
    private static final int NB_GENERATION_ATTEMPTS = 100;

    /**
     * Middle word of each ID. Some words here also appear in another list, such as "fast" among
     * the adverbs, so one ID can hold the same word twice, as in "fast-fast-cat".
     */
    private static final List<String> adjectives = Arrays.asList("awesome", "awful", "bad", "bashful",
            "berserk", "big", "bizarre", "black", "blue", "boring",
            "brawny",  "breezy", "bright", "bubbly", "bumpy",
            "burgundy", "burly", "cagey", "cheerful", "chilly", "chubby",
            "classy", "clumsy", "cold", "coral", "crazy", "creepy",
            "cuddly", "daring", "dashing", "dirty", "ditsy", "dizzy",
            "drunk", "dry", "dull", "dusty", "eager", "ecstatic", "emerald",
            "evasive", "evil", "fancy", "fast", "fat", "faulty", "fearless",
            "filthy", "foamy", "friendly", "frosty", "funky", "funny",
            "gentle", "giant", "glossy", "good", "goofy", "great", "greedy",
            "green", "groovy", "grumpy", "guilty", "hairy", "handsome",
            "happy", "healthy", "heavy", "helpful", "high", "huge", "hungry",
            "icky", "itchy", "jazzy", "jealous", "jolly", "jumpy",
            "kind", "large", "lazy", "lean", "little", "lively", "lucky",
            "macho", "magenta", "magic", "massive", "meek", "mighty",
            "mindless", "nasty", "needy", "new", "nice", "noisy", "odd", "old", "orange",
            "peaceful", "prancing", "pretty", "prickly", "proud", "puffy", "purple",
            "quick", "quiet", "rabid", "rebel", "red", "righteous", "round", "rusty",
            "sad", "sassy", "scarlet", "scary", "sedate", "shallow", "short", "silly",
            "skillful", "skinny", "sloppy", "slow", "small", "smelly", "sneaky", "snobby", "stern",
            "strange", "tacky", "tall", "tan", "teal", "tough", "tricky", "ugly", "uncanny",
            "wicked", "wild", "wise",  "yellow", "young", "zany", "zen", "zesty");
    
    /**
     * Last word of each ID. Entries such as "ant-lion" contain the separator themselves, so an ID
     * like "boldly-red-ant-lion" has three hyphens and cannot be split back into its three words
     * on '-'.
     */
    private static final List<String> nouns = Arrays.asList("angel", "ant-lion", "ant", "avocado", "badger",
            "banshee", "basilisk", "bat", "bear", "bee", "bird", "boat", "bookworm",
            "buffalo", "butterfly", "cat", "centaur", "chicken", "clam", "cockle", "cookie", "cow",
            "crab", "crow", "cupcake", "deer", "demon",
            "devil", "dingo", "dog", "dolphin", "donkey", "dove",
            "dragonfly", "dragon", "duck", "dwarf",
            "eagle", "elephant", "elf", "ewe", "fairy",
            "falcon", "faun", "ferret", "fish", "fly", "fox", "frog",
            "gecko", "geese", "gerbil", "ghost", "ghoul", "giant",
            "gnome", "goat", "goblin", "golem","goomba","griffin",
            "hare", "hawk", "hedgehog", "hen", "heron", "horse", "husky", "hyena",
            "iguana", "kangaroo", "kingfisher", "jelly", "jellyfish", "lion", "lizard", "lobster", 
            "mammoth", "mermaid", "mice", "mole", "monkey", "monster", "moth", "muscle", "newt",
            "ogre", "orc", "orca", "otter", "owl", "oxen", "oyster",
            "panther", "parrot", "penguin", "people", "pheasant", "pigeon", "pig", "pike", "plane",
            "pony", "popcorn", "popsicle", "princess", "rabbit", "rat", "rhino", "robin", "rocket", "rook", "rooster",
            "salmon", "sandworm", "scorpion", "shark", "sheep", "siren", "skeleton", "snake", "sparrow", "spider", 
            "spirit", "sprite", "squirrel", "starfish", "starling", "stoat", "swan",
            "tiger", "toad", "toast", "train", "trout", "turkey", 
            "unicorn", "vampire", "wasp", "weasel", "werewolf", "whale", 
            "witch", "wolf", "wombat", "worm", "yak", "yeti",
            "zebra", "zombie");

    /**
     * First word of each ID.
     */
    private static final List<String> adverbs = Arrays.asList("always",
            "angrily", "badly", "boldly", "bravely", "briefly",
            "brightly", "busily", "clearly", "cruelly", "fast",
            "fiercely", "gently", "greedily", "happily", "hastily",
            "honestly", "joyously", "kindly", "lazily",
            "loosely", "loudly", "madly", "merrily", "neatly",
            "poorly", "promptly", "quickly", "quietly", "roughly",
            "rudely", "sadly", "safely", "sharply", "shyly",
            "slowly", "smoothly", "softly", "sternly", "swiftly",
            "tightly", "too", "warmly", "weakly", "wildly");

    /**
     * Static and created without an explicit seed, so its sequence differs from run to run and is
     * shared by every caller of this class.
     */
    private static Random random = new Random();

    private static String pick(List<String> stringArray) {
        // nextInt(size) yields an index from 0 to size - 1, so each entry of the given list is
        // equally likely; every list passed in here is non-empty.
        return stringArray.get(random.nextInt(stringArray.size()));
    }

    public static String generateId() {
        // Always adverb, then adjective, then noun, for example "quickly-blue-fox"; repeated calls
        // can return the same ID because nothing records earlier results.
        return String.format("%s-%s-%s",
                pick(adverbs),
                pick(adjectives),
                pick(nouns));
    }
    
    /**
     * Generates a human readable ID and check that the candidate isn't in the provided list
     * @param ids The unmutable list of already used IDs
     * @return A human readable id, that isn't in the provided list
     */
    public static String generateIdNoDuplicate(List<String> ids) {
        // The first candidate is drawn before the loop, and each failed check draws the next one
        // at the end of the loop body. So 100 candidates are checked, and the one drawn after the
        // last failed check reaches the fallback without being checked.
        String candidateId = HumanReadableIdGenerator.generateId();
        for (int i = 0; i < NB_GENERATION_ATTEMPTS; i++) {
            // List.contains compares with equals one entry at a time, so in the worst case each
            // check scans the whole taken list.
            if (!ids.contains(candidateId)) {
                return candidateId;
            }
            candidateId = HumanReadableIdGenerator.generateId();
        }
        
        // Reached only when every checked candidate was already taken. The transmogrifier is built
        // with the same '-' used in the ID format and learns every taken ID. Its transmogrify
        // result for the last candidate is returned as is.
        StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 2);
        for (String id : ids) {
            transmogrifier.addAlreadyTransmogrified(id);
        }
        return  transmogrifier.transmogrify(candidateId);
    }
}
