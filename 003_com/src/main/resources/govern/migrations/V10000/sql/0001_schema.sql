-- Govern database schema: the tables that the DAOs and the Q* table classes of
-- com.daltetra.gh.core.storage.sql.model read and write. Items are written as JSON only: their
-- key columns are generated from the JSON; each history table keeps one row per revision, its
-- _revision_* columns generated from the revision JSON.

CREATE SEQUENCE history_actions_seq;
CREATE SEQUENCE history_revisions_seq;
CREATE SEQUENCE artifacts_seq;
CREATE SEQUENCE time_series_seq;
CREATE SEQUENCE uploaded_files_seq;

CREATE TABLE govern_schema_version (
    version bigint NOT NULL,
    PRIMARY KEY (version)
);

CREATE TABLE history_actions (
    history_action_id bigint GENERATED ALWAYS AS ((history_action_json->>'id')::bigint) STORED NOT NULL,
    history_action_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((history_action_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    history_action_user text GENERATED ALWAYS AS (history_action_json->>'user') STORED,
    history_action_json jsonb NOT NULL,
    PRIMARY KEY (history_action_id)
);

CREATE TABLE blueprints (
    blueprint_id text GENERATED ALWAYS AS (blueprint_json->>'id') STORED NOT NULL,
    blueprint_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_id)
);

CREATE TABLE blueprints_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_id text GENERATED ALWAYS AS (blueprint_json->>'id') STORED NOT NULL,
    blueprint_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE blueprint_versions (
    blueprint_version_blueprint_id text GENERATED ALWAYS AS (blueprint_version_json->'id'->>'blueprintId') STORED NOT NULL,
    blueprint_version_version_id text GENERATED ALWAYS AS (blueprint_version_json->'id'->>'versionId') STORED NOT NULL,
    blueprint_version_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_version_blueprint_id, blueprint_version_version_id)
);

CREATE TABLE blueprint_versions_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_version_blueprint_id text GENERATED ALWAYS AS (blueprint_version_json->'id'->>'blueprintId') STORED NOT NULL,
    blueprint_version_version_id text GENERATED ALWAYS AS (blueprint_version_json->'id'->>'versionId') STORED NOT NULL,
    blueprint_version_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE blueprint_version_traces (
    blueprint_version_trace_blueprint_id text GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_trace_version_id text GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_trace_origin_version_id text GENERATED ALWAYS AS (blueprint_version_trace_json->>'originVersionId') STORED,
    blueprint_version_trace_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id)
);

CREATE TABLE blueprint_version_traces_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_version_trace_blueprint_id text GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_trace_version_id text GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_trace_origin_version_id text GENERATED ALWAYS AS (blueprint_version_trace_json->>'originVersionId') STORED,
    blueprint_version_trace_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE artifacts (
    artifact_id text GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL,
    artifact_blueprint_id text GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id text GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json jsonb NOT NULL,
    PRIMARY KEY (artifact_id)
);

CREATE TABLE artifacts_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    artifact_id text GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL,
    artifact_blueprint_id text GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id text GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE roles (
    role_id text GENERATED ALWAYS AS (role_json->>'id') STORED NOT NULL,
    role_json jsonb NOT NULL,
    PRIMARY KEY (role_id)
);

CREATE TABLE roles_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    role_id text GENERATED ALWAYS AS (role_json->>'id') STORED NOT NULL,
    role_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE user_mappings (
    user_mapping_artifact_id text GENERATED ALWAYS AS (user_mapping_json->>'artifactId') STORED NOT NULL,
    user_mapping_user_login text GENERATED ALWAYS AS (user_mapping_json->>'userLogin') STORED NOT NULL,
    user_mapping_json jsonb NOT NULL,
    PRIMARY KEY (user_mapping_artifact_id, user_mapping_user_login)
);

CREATE TABLE user_mappings_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamptz(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    user_mapping_artifact_id text GENERATED ALWAYS AS (user_mapping_json->>'artifactId') STORED,
    user_mapping_user_login text GENERATED ALWAYS AS (user_mapping_json->>'userLogin') STORED,
    user_mapping_json jsonb,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE signoffs (
    signoff_artifact_id text GENERATED ALWAYS AS (signoff_json->'signoffId'->>'artifactId') STORED NOT NULL,
    signoff_step_id text GENERATED ALWAYS AS (signoff_json->'signoffId'->>'stepId') STORED NOT NULL,
    signoff_json jsonb NOT NULL,
    PRIMARY KEY (signoff_artifact_id, signoff_step_id)
);

CREATE TABLE signoffs_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamptz(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    signoff_artifact_id text GENERATED ALWAYS AS (signoff_json->'signoffId'->>'artifactId') STORED,
    signoff_step_id text GENERATED ALWAYS AS (signoff_json->'signoffId'->>'stepId') STORED,
    signoff_json jsonb,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE artifact_signoffs (
    artifact_signoffs_artifact_id text GENERATED ALWAYS AS (artifact_signoffs_json->>'artifactId') STORED NOT NULL,
    artifact_signoffs_json jsonb NOT NULL,
    PRIMARY KEY (artifact_signoffs_artifact_id)
);

CREATE TABLE artifact_signoffs_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    artifact_signoffs_artifact_id text GENERATED ALWAYS AS (artifact_signoffs_json->>'artifactId') STORED NOT NULL,
    artifact_signoffs_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE govern_configuration (
    configuration_item_id text NOT NULL,
    configuration_item_json jsonb NOT NULL,
    PRIMARY KEY (configuration_item_id)
);

CREATE TABLE govern_configuration_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    configuration_item_id text NOT NULL,
    configuration_item_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE cache_artifacts_links (
    source_artifact_id text NOT NULL,
    source_field_id text NOT NULL,
    target_artifact_id text NOT NULL,
    list_index integer,
    ref_type text NOT NULL,
    backref_origin_field_id text,
    backref_origin_list_index integer
);

CREATE TABLE cache_blueprint_versions_backreferences_definitions (
    backref_blueprint_version_blueprint_id text NOT NULL,
    backref_blueprint_version_version_id text NOT NULL,
    backref_field_id text NOT NULL,
    ref_blueprint_id text NOT NULL,
    ref_field_id text NOT NULL
);

CREATE TABLE cache_artifacts_with_relationships (
    artifact_id text GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL,
    artifact_json jsonb NOT NULL,
    PRIMARY KEY (artifact_id)
);

CREATE TABLE blueprint_permissions (
    blueprint_permissions_blueprint_id text GENERATED ALWAYS AS (blueprint_permissions_json->>'blueprintId') STORED NOT NULL,
    blueprint_permissions_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_permissions_blueprint_id)
);

CREATE TABLE blueprint_permissions_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_permissions_blueprint_id text GENERATED ALWAYS AS (blueprint_permissions_json->>'blueprintId') STORED NOT NULL,
    blueprint_permissions_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE blueprint_role_assignments (
    blueprint_role_assignments_blueprint_id text GENERATED ALWAYS AS (blueprint_role_assignments_json->>'blueprintId') STORED NOT NULL,
    blueprint_role_assignments_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_role_assignments_blueprint_id)
);

CREATE TABLE blueprint_role_assignments_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_role_assignments_blueprint_id text GENERATED ALWAYS AS (blueprint_role_assignments_json->>'blueprintId') STORED NOT NULL,
    blueprint_role_assignments_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE blueprint_version_signoff_configurations (
    blueprint_version_signoff_configurations_blueprint_id text GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_signoff_configurations_version_id text GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_signoff_configurations_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_version_signoff_configurations_blueprint_id, blueprint_version_signoff_configurations_version_id)
);

CREATE TABLE blueprint_version_signoff_configurations_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_version_signoff_configurations_blueprint_id text GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_signoff_configurations_version_id text GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_signoff_configurations_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE artifact_role_assignments (
    artifact_role_assignments_artifact_id text GENERATED ALWAYS AS (artifact_role_assignments_json->>'artifactId') STORED NOT NULL,
    artifact_role_assignments_json jsonb NOT NULL,
    PRIMARY KEY (artifact_role_assignments_artifact_id)
);

CREATE TABLE artifact_role_assignments_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamptz(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    artifact_role_assignments_artifact_id text GENERATED ALWAYS AS (artifact_role_assignments_json->>'artifactId') STORED,
    artifact_role_assignments_json jsonb,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE artifact_subscriptions (
    artifact_subscription_artifact_id text GENERATED ALWAYS AS (artifact_subscription_json->>'artifactId') STORED NOT NULL,
    artifact_subscription_user_login text GENERATED ALWAYS AS (artifact_subscription_json->>'userLogin') STORED NOT NULL,
    artifact_subscription_json jsonb NOT NULL,
    PRIMARY KEY (artifact_subscription_artifact_id, artifact_subscription_user_login)
);

CREATE TABLE artifact_subscriptions_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamptz(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    artifact_subscription_artifact_id text GENERATED ALWAYS AS (artifact_subscription_json->>'artifactId') STORED,
    artifact_subscription_user_login text GENERATED ALWAYS AS (artifact_subscription_json->>'userLogin') STORED,
    artifact_subscription_json jsonb,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE reference_relationships (
    reference_relationship_artifact_id_from text GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdFrom') STORED NOT NULL,
    reference_relationship_artifact_id_to text GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdTo') STORED NOT NULL,
    reference_relationship_json jsonb NOT NULL
);

CREATE TABLE reference_relationships_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    reference_relationship_artifact_id_from text GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdFrom') STORED NOT NULL,
    reference_relationship_artifact_id_to text GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdTo') STORED NOT NULL,
    reference_relationship_json_data jsonb,
    reference_relationship_json jsonb NOT NULL,
    reference_relationship_previous_artifact_id_to text,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE uploaded_files (
    uploaded_file_id text GENERATED ALWAYS AS (uploaded_file_json->>'id') STORED NOT NULL,
    uploaded_file_json jsonb NOT NULL,
    uploaded_file_data bytea,
    PRIMARY KEY (uploaded_file_id)
);

CREATE TABLE uploaded_files_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    uploaded_file_id text GENERATED ALWAYS AS (uploaded_file_json->>'id') STORED NOT NULL,
    uploaded_file_json jsonb NOT NULL,
    uploaded_file_data bytea,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE uploaded_file_relationships (
    uploaded_file_relationship_artifact_id text GENERATED ALWAYS AS (uploaded_file_relationship_json->>'artifactId') STORED NOT NULL,
    uploaded_file_relationship_uploaded_file_id text GENERATED ALWAYS AS (uploaded_file_relationship_json->>'uploadedFileId') STORED NOT NULL,
    uploaded_file_relationship_json jsonb NOT NULL,
    PRIMARY KEY (uploaded_file_relationship_uploaded_file_id)
);

CREATE TABLE uploaded_file_relationships_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    uploaded_file_relationship_artifact_id text GENERATED ALWAYS AS (uploaded_file_relationship_json->>'artifactId') STORED NOT NULL,
    uploaded_file_relationship_uploaded_file_id text GENERATED ALWAYS AS (uploaded_file_relationship_json->>'uploadedFileId') STORED NOT NULL,
    uploaded_file_relationship_json_data jsonb,
    uploaded_file_relationship_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE time_series (
    time_series_id text GENERATED ALWAYS AS (time_series_json->>'timeSeriesId') STORED NOT NULL,
    time_series_timestamp timestamp(3) GENERATED ALWAYS AS ((to_timestamp(((time_series_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    time_series_json jsonb NOT NULL,
    PRIMARY KEY (time_series_id, time_series_timestamp)
);

CREATE TABLE time_series_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    time_series_id text GENERATED ALWAYS AS (time_series_json->>'timeSeriesId') STORED NOT NULL,
    time_series_timestamp timestamp(3) GENERATED ALWAYS AS ((to_timestamp(((time_series_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    time_series_json jsonb,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE time_series_heads (
    time_series_head_id text GENERATED ALWAYS AS (time_series_head_json->>'id') STORED NOT NULL,
    time_series_head_json jsonb NOT NULL,
    PRIMARY KEY (time_series_head_id)
);

CREATE TABLE time_series_heads_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    time_series_head_id text GENERATED ALWAYS AS (time_series_head_json->>'id') STORED NOT NULL,
    time_series_head_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE time_series_relationships (
    time_series_relationship_artifact_id text GENERATED ALWAYS AS (time_series_relationship_json->>'artifactId') STORED NOT NULL,
    time_series_relationship_time_series_id text GENERATED ALWAYS AS (time_series_relationship_json->>'timeSeriesId') STORED NOT NULL,
    time_series_relationship_json jsonb NOT NULL,
    PRIMARY KEY (time_series_relationship_time_series_id)
);

CREATE TABLE time_series_relationships_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    time_series_relationship_artifact_id text GENERATED ALWAYS AS (time_series_relationship_json->>'artifactId') STORED NOT NULL,
    time_series_relationship_time_series_id text GENERATED ALWAYS AS (time_series_relationship_json->>'timeSeriesId') STORED,
    time_series_relationship_json_data jsonb,
    time_series_relationship_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE blueprint_version_migration_paths (
    blueprint_version_migration_path_id text GENERATED ALWAYS AS (blueprint_version_migration_path_json->>'id') STORED NOT NULL,
    blueprint_version_migration_path_json jsonb NOT NULL,
    PRIMARY KEY (blueprint_version_migration_path_id)
);

CREATE TABLE blueprint_version_migration_paths_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    blueprint_version_migration_path_id text GENERATED ALWAYS AS (blueprint_version_migration_path_json->>'id') STORED NOT NULL,
    blueprint_version_migration_path_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE instance_actions (
    instance_action_id text GENERATED ALWAYS AS (instance_action_json->>'id') STORED NOT NULL,
    instance_action_json jsonb NOT NULL,
    PRIMARY KEY (instance_action_id)
);

CREATE TABLE instance_actions_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    instance_action_id text GENERATED ALWAYS AS (instance_action_json->>'id') STORED NOT NULL,
    instance_action_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE custom_pages (
    custom_page_id text GENERATED ALWAYS AS (custom_page_json->>'id') STORED NOT NULL,
    custom_page_index integer,
    custom_page_json jsonb NOT NULL,
    PRIMARY KEY (custom_page_id)
);

CREATE TABLE custom_pages_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    custom_page_id text GENERATED ALWAYS AS (custom_page_json->>'id') STORED NOT NULL,
    custom_page_index integer,
    custom_page_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE group_mappings (
    group_mapping_artifact_id text GENERATED ALWAYS AS (group_mapping_json->>'artifactId') STORED NOT NULL,
    group_mapping_group_name text GENERATED ALWAYS AS (group_mapping_json->>'groupName') STORED NOT NULL,
    group_mapping_json jsonb NOT NULL,
    PRIMARY KEY (group_mapping_artifact_id, group_mapping_group_name)
);

CREATE TABLE group_mappings_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    group_mapping_artifact_id text GENERATED ALWAYS AS (group_mapping_json->>'artifactId') STORED NOT NULL,
    group_mapping_group_name text GENERATED ALWAYS AS (group_mapping_json->>'groupName') STORED NOT NULL,
    group_mapping_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE global_api_key_mappings (
    global_api_key_mapping_artifact_id text GENERATED ALWAYS AS (global_api_key_mapping_json->>'artifactId') STORED NOT NULL,
    global_api_key_mapping_api_key_id text GENERATED ALWAYS AS (global_api_key_mapping_json->>'apiKeyId') STORED NOT NULL,
    global_api_key_mapping_json jsonb NOT NULL,
    PRIMARY KEY (global_api_key_mapping_artifact_id, global_api_key_mapping_api_key_id)
);

CREATE TABLE global_api_key_mappings_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    global_api_key_mapping_artifact_id text GENERATED ALWAYS AS (global_api_key_mapping_json->>'artifactId') STORED NOT NULL,
    global_api_key_mapping_api_key_id text GENERATED ALWAYS AS (global_api_key_mapping_json->>'apiKeyId') STORED NOT NULL,
    global_api_key_mapping_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

CREATE TABLE plugin_install_script_run (
    plugin_id text GENERATED ALWAYS AS (plugin_install_script_run_json->'id'->>'pluginId') STORED NOT NULL,
    plugin_version text GENERATED ALWAYS AS (plugin_install_script_run_json->'id'->>'pluginVersion') STORED NOT NULL,
    plugin_install_script_run_json jsonb NOT NULL,
    PRIMARY KEY (plugin_id, plugin_version)
);

CREATE TABLE plugin_install_script_run_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    plugin_id text GENERATED ALWAYS AS (plugin_install_script_run_json->'id'->>'pluginId') STORED NOT NULL,
    plugin_version text GENERATED ALWAYS AS (plugin_install_script_run_json->'id'->>'pluginVersion') STORED NOT NULL,
    plugin_install_script_run_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);
CREATE TABLE user_configuration (
    user_configuration_id text GENERATED ALWAYS AS (user_configuration_json->>'userIdentifier') STORED NOT NULL,
    user_configuration_json jsonb NOT NULL,
    PRIMARY KEY (user_configuration_id)
);

CREATE TABLE user_configuration_history (
    _revision_id bigint GENERATED ALWAYS AS ((_revision_json->>'id')::bigint) STORED NOT NULL,
    _revision_action_id bigint GENERATED ALWAYS AS ((_revision_json->>'actionId')::bigint) STORED NOT NULL,
    _revision_timestamp timestamp(6) GENERATED ALWAYS AS ((to_timestamp(((_revision_json->>'timestamp')::bigint)::double precision / 1000) AT TIME ZONE 'UTC')) STORED NOT NULL,
    _revision_json jsonb NOT NULL,
    user_configuration_id text GENERATED ALWAYS AS (user_configuration_json->>'userIdentifier') STORED NOT NULL,
    user_configuration_json jsonb NOT NULL,
    PRIMARY KEY (_revision_id)
);

-- The artifacts as read and searched: the stored artifact JSON with the fields kept in relationships and the attachments
-- (cache_artifacts_with_relationships).
CREATE VIEW artifacts_with_external_fields_and_attachments AS
    SELECT a.artifact_id, a.artifact_blueprint_id, a.artifact_version_id, COALESCE(c.artifact_json, a.artifact_json) AS artifact_json
    FROM artifacts a LEFT JOIN cache_artifacts_with_relationships c ON c.artifact_id = a.artifact_id;

-- Each artifact with its sign-offs and the user, group or global API key it stands for.
CREATE VIEW partial_enriched_artifacts AS
    SELECT a.artifact_id, a.artifact_json, s.artifact_signoffs_json, u.user_mapping_user_login,
           g.group_mapping_group_name, k.global_api_key_mapping_api_key_id
    FROM artifacts_with_external_fields_and_attachments a
    LEFT JOIN artifact_signoffs s ON s.artifact_signoffs_artifact_id = a.artifact_id
    LEFT JOIN user_mappings u ON u.user_mapping_artifact_id = a.artifact_id
    LEFT JOIN group_mappings g ON g.group_mapping_artifact_id = a.artifact_id
    LEFT JOIN global_api_key_mappings k ON k.global_api_key_mapping_artifact_id = a.artifact_id;

-- The position (from 0) of each workflow step within its blueprint version.
CREATE VIEW blueprint_versions_steps_indices AS
    SELECT bv.blueprint_version_blueprint_id, bv.blueprint_version_version_id,
           s.step->>'id' AS step_id, s.idx - 1 AS step_index
    FROM blueprint_versions bv,
         jsonb_array_elements(COALESCE(bv.blueprint_version_json->'workflowDefinition'->'stepDefinitions', '[]'::jsonb)) WITH ORDINALITY AS s(step, idx);

-- One row per artifact revision, with the history action that made it.
CREATE VIEW all_action_changes AS
    SELECT _revision_action_id, _revision_timestamp, artifact_id, NULL::integer AS foreign_entity FROM artifacts_history;
