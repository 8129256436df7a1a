package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ProjectMetadataWritable {

    @JsonSchemaDoc("Project display name shown in the UI. Must not be null nor blank.")
    public String name;
    @JsonSchemaDoc("Short project summary shown in project lists and overview cards. Supports Markdown.")
    public String shortDescription;
    @JsonSchemaDoc("Full project description. Supports Markdown.")
    public String longDescription;
    @JsonSchemaDoc("Project status label shown in the UI. Common built-in values are 'Sandbox', 'Draft', 'In use', 'In production', and 'Archived', but instances can also define custom project statuses.")
    public String status;
    @JsonSchemaDoc("Project tags as a list of tag labels.")
    public List<String> tags;

    @JsonSchemaDoc("Color used for the generated project image, typically a hex color such as '#4285F4'.")
    public String imageColor;
    @JsonSchemaDoc("Pattern identifier used for the generated project image. Valid values are integers from 1 to 8: 1 is overlapping curved shapes, 2 is opposing triangles meeting on the right, 3 is three flat panels meeting near the center, 4 is two large offset curves, 5 is a radial split from the center, 6 is layered diagonal bands, 7 is asymmetric diagonal wedges, and 8 is a plain vertical gradient with no strong shape.")
    public Integer imagePattern;
    @JsonSchemaDoc("Whether the generated project image should display the project initials.")
    public Boolean imageShowInitials;

    @JsonSchemaDoc("Project to-do lists shown in the frontend checklist area.")
    public List<TodoList> todoLists;

    public ProjectMetadataWritable() {
    }

    public ProjectMetadataWritable(SerializedProject sp) {
        this.name = sp.name;
        this.shortDescription = sp.shortDesc;
        this.longDescription = sp.description;
        this.status = sp.projectStatus;
        // Copied into a fresh list so that later edits to this object do not alias the project's
        // tag list.
        this.tags = sp.tags != null ? new ArrayList<>(sp.tags) : new ArrayList<>();
        this.imageColor = sp.imgColor;
        this.imagePattern = sp.imgPattern;
        this.imageShowInitials = sp.showInitials;
        this.todoLists = new ArrayList<>();
        if (sp.checklists == null || sp.checklists.checklists == null) {
            return;
        }
        for (Checklist checklist : sp.checklists.checklists) {
            // Null entries in the stored checklist list are dropped, so a list's index here can
            // differ from its index in the project.
            if (checklist == null) {
                continue;
            }
            this.todoLists.add(TodoList.from(checklist));
        }
    }

    /**
     * Overwrites the project's scalar metadata unconditionally, including with nulls, so callers
     * must send the full current values and not a partial patch. userLogin is used only when to-do
     * lists are rebuilt, to stamp new lists, new items and changed done states.
     */
    public void applyTo(SerializedProject sp, String userLogin, boolean shouldPatchTodoLists) {
        sp.name = this.name;
        sp.shortDesc = this.shortDescription;
        sp.description = this.longDescription;
        sp.projectStatus = this.status;
        // A null tags list clears the project's tags to an empty list rather than leaving them
        // untouched.
        sp.tags = this.tags != null ? new ArrayList<>(this.tags) : new ArrayList<>();
        sp.imgColor = this.imageColor;
        sp.imgPattern = this.imagePattern;
        sp.showInitials = this.imageShowInitials;
        if (!shouldPatchTodoLists) {
            return;
        }

        sp.checklists = new Checklists();
        if (this.todoLists != null) {
            for (TodoList todoList : this.todoLists) {
                if (todoList == null) {
                    continue;
                }
                sp.checklists.checklists.add(todoList.toChecklist(userLogin));
            }
        }
    }

    /**
     * One to-do list in writable form. isNew decides whether toChecklist keeps the sent id, author
     * and creation time or generates them.
     */
    public static class TodoList {

        @JsonSchemaDoc("Whether the to-do list is currently being added as a new one. Mandatory.")
        public Boolean isNew;
        @JsonSchemaDoc("Stable identifier of the to-do list. Null for a newly created list. For an existing list, preserve the current value, including null for legacy lists.")
        public String id;
        @JsonSchemaDoc("To-do list title shown in the frontend.")
        public String title;
        @JsonSchemaDoc("Login of the user who created the to-do list. Null for a newly created list. For an existing list, preserve the current value, including null for legacy lists.")
        public String createdBy;
        @JsonSchemaDoc("Creation timestamp of the to-do list as an ISO-8601 UTC timestamp. Null for a newly created list. For an existing list, preserve the current value, including null for legacy lists.")
        public String createdOn;
        @JsonSchemaDoc("Ordered items contained in the to-do list.")
        public List<TodoListItem> items;

        /**
         * Starts with an empty item list so that from can append to it directly.
         */
        public TodoList() {
            this.items = new ArrayList<>();
        }

        public static TodoList from(Checklist checklist) {
            TodoList todoList = new TodoList();
            todoList.isNew = false;
            todoList.id = checklist.id;
            todoList.title = checklist.title;
            todoList.createdBy = checklist.createdBy;
            // A createdOn of zero or less counts as unset and becomes null. For example, a legacy
            // list stored with 0 reads back as null, and toChecklist writes it back as 0.
            todoList.createdOn = checklist.createdOn > 0 ? DKUDateUtils.isoFormatUTC(checklist.createdOn) : null;
            for (Checklist.ChecklistItem item : checklist.items) {
                todoList.items.add(TodoListItem.from(item));
            }
            return todoList;
        }

        public Checklist toChecklist(String userLogin) {
            Checklist checklist = new Checklist();
            // Only Boolean.TRUE counts as new. A null isNew is handled like false, so the sent id,
            // author and creation time are kept.
            checklist.id = Boolean.TRUE.equals(this.isNew) ? UUID.randomUUID().toString() : this.id;
            checklist.title = this.title;
            checklist.createdBy = Boolean.TRUE.equals(this.isNew) ? userLogin : this.createdBy;
            // New lists get the current epoch milliseconds. Existing lists parse the sent ISO
            // string back, and a null maps to 0, which matches the unset value used on read.
            checklist.createdOn = Boolean.TRUE.equals(this.isNew)
                    ? System.currentTimeMillis()
                    : (this.createdOn != null ? DKUDateUtils.parseISOUTC(this.createdOn) : 0);
            // A null items list adds no items to the checklist.
            if (this.items == null) {
                return checklist;
            }
            for (TodoListItem item : this.items) {
                checklist.items.add(item.to(userLogin));
            }
            return checklist;
        }

        /**
         * Equality covers id, title, author, creation time and items but not isNew, so a list read
         * back from storage can compare equal to the list that was sent.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TodoList that)) {
                return false;
            }
            return Objects.equals(this.id, that.id)
                    && Objects.equals(this.title, that.title)
                    && Objects.equals(this.createdBy, that.createdBy)
                    && Objects.equals(this.createdOn, that.createdOn)
                    && Objects.equals(this.items, that.items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.id, this.title, this.createdBy, this.createdOn, this.items);
        }
    }

    /**
     * One to-do item in writable form. isNew and isDoneChanged decide which audit fields are
     * recomputed on write.
     */
    public static class TodoListItem {

        @JsonSchemaDoc("Whether the item is currently being added as a new one. Mandatory.")
        public Boolean isNew;
        @JsonSchemaDoc("Whether the item is marked as done.")
        public boolean isDone;
        @JsonSchemaDoc("Whether isDone is currently being modified. Mandatory.")
        public Boolean isDoneChanged;
        @JsonSchemaDoc("User-facing text of the item.")
        public String text;
        @JsonSchemaDoc("Creation timestamp of the item as an ISO-8601 UTC timestamp. Null for newly created item. For an existing item, provide the unchanged value.")
        public String createdOn;
        @JsonSchemaDoc("Login of the user who created the item. Null for newly created item. For an existing item, provide the unchanged value.")
        public String createdBy;
        @JsonSchemaDoc("Timestamp of the last done state change as an ISO-8601 UTC timestamp. Null if the done state is currently being modified, otherwise provide the unchanged value.")
        public String stateChangedOn;
        @JsonSchemaDoc("Login of the user who last changed the done state. Null if the done state is currently being modified, otherwise provide the unchanged value.")
        public String stateChangedBy;

        public TodoListItem() {
        }

        /**
         * Items read from storage are never new and never marked as changed. Timestamps of zero or
         * less become null.
         */
        public static TodoListItem from(Checklist.ChecklistItem item) {
            TodoListItem todoListItem = new TodoListItem();
            todoListItem.isNew = false;
            todoListItem.isDone = item.done;
            todoListItem.isDoneChanged = false;
            todoListItem.text = item.text;
            todoListItem.createdOn = item.createdOn > 0 ? DKUDateUtils.isoFormatUTC(item.createdOn) : null;
            todoListItem.createdBy = item.createdBy;
            todoListItem.stateChangedOn = item.stateChangedOn > 0 ? DKUDateUtils.isoFormatUTC(item.stateChangedOn) : null;
            todoListItem.stateChangedBy = item.stateChangedBy;
            return todoListItem;
        }

        /**
         * Keeps isDone and text as sent. A new item takes its creation time and author from now
         * and userLogin. An existing item parses its sent creation fields back and gets new
         * state-change fields only when isDoneChanged is TRUE. Example: an existing item toggled
         * to done with isDoneChanged true keeps its createdOn, and gets stateChangedOn set to now
         * and stateChangedBy set to userLogin.
         */
        public Checklist.ChecklistItem to(String userLogin) {
            Checklist.ChecklistItem item = new Checklist.ChecklistItem();
            item.done = this.isDone;
            item.text = this.text;

            if (Boolean.TRUE.equals(this.isNew)) {
                item.createdOn = System.currentTimeMillis();
                item.createdBy = userLogin;
                // A new item that starts done gets a state-change stamp equal to its creation
                // stamp. A new item that is not done keeps whatever state-change fields the
                // ChecklistItem constructor set.
                if (this.isDone) {
                    item.stateChangedOn = item.createdOn;
                    item.stateChangedBy = userLogin;
                }
            } else {
                item.createdOn = this.createdOn != null ? DKUDateUtils.parseISOUTC(this.createdOn) : 0;
                item.createdBy = this.createdBy;
                item.stateChangedOn = Boolean.TRUE.equals(this.isDoneChanged)
                        ? System.currentTimeMillis()
                        : (this.stateChangedOn != null ? DKUDateUtils.parseISOUTC(this.stateChangedOn) : 0);
                item.stateChangedBy = Boolean.TRUE.equals(this.isDoneChanged) ? userLogin : this.stateChangedBy;
            }
            return item;
        }

        /**
         * Compares the done state, the text and the four audit fields, ignoring the isNew and
         * isDoneChanged flags.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TodoListItem that)) {
                return false;
            }
            return this.isDone == that.isDone
                    && Objects.equals(this.text, that.text)
                    && Objects.equals(this.createdOn, that.createdOn)
                    && Objects.equals(this.createdBy, that.createdBy)
                    && Objects.equals(this.stateChangedOn, that.stateChangedOn)
                    && Objects.equals(this.stateChangedBy, that.stateChangedBy);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.isDone, this.text, this.createdOn, this.createdBy, this.stateChangedOn, this.stateChangedBy);
        }
    }
}
