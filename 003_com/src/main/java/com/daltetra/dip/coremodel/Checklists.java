package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The to-do lists of a project.
 */
public class Checklists {
    public List<Checklist> checklists = new ArrayList<>();
}
