# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): what a plugin's Python
# recipe asks of its recipe (the datasets of its roles, its settings), from the flow spec and the settings that the
# runner hands it (DKUFLOW_SPEC, DKU_CUSTOM_RECIPE_CONFIG).
import json
import os


def _names_for_role(side, role):
    spec = json.loads(os.environ["DKUFLOW_SPEC"])
    return [item["fullName"] for item in spec[side] if item.get("role") == role]


def get_input_names_for_role(role):
    return _names_for_role("in", role)


def get_output_names_for_role(role):
    return _names_for_role("out", role)


def get_recipe_config():
    return json.loads(os.environ.get("DKU_CUSTOM_RECIPE_CONFIG", "{}"))
