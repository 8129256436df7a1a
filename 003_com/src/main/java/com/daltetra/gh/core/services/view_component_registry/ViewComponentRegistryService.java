package com.daltetra.gh.core.services.view_component_registry;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.BooleanFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.CategoryFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.DateFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.JsonFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.NumberFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TextFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TimeSeriesFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.UploadedFileFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.CardReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.TableReferenceFieldViewComponent;
import com.daltetra.gh.core.models.fields.FieldType;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * The field types each concrete field view component can be bound to, keyed by its class.
 */
@Service
public class ViewComponentRegistryService {

    public final Map<Class<? extends FieldViewComponent>, Set<FieldType>> allowedFieldTypesByViewComponent = Map.of(
            TextFieldViewComponent.class, Set.of(FieldType.TEXT),
            JsonFieldViewComponent.class, Set.of(FieldType.TEXT),
            NumberFieldViewComponent.class, Set.of(FieldType.NUMBER),
            BooleanFieldViewComponent.class, Set.of(FieldType.BOOLEAN),
            DateFieldViewComponent.class, Set.of(FieldType.DATE),
            CategoryFieldViewComponent.class, Set.of(FieldType.CATEGORY),
            CardReferenceFieldViewComponent.class, Set.of(FieldType.REFERENCE),
            TableReferenceFieldViewComponent.class, Set.of(FieldType.REFERENCE),
            TimeSeriesFieldViewComponent.class, Set.of(FieldType.TIME_SERIES),
            UploadedFileFieldViewComponent.class, Set.of(FieldType.UPLOADED_FILE));
}
