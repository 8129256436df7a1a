# Part of the plain stand-in of the product's Python runtime: what the ML train/score/evaluation recipe modules of the
# Python back end (and the Dash, Bokeh and Streamlit webapp backends) share. Their work outgrows the stand-in: the module
# writes the error where the recipe or webapp runner reads it (error.json in its working folder) and exits with 1.
import json
import os
import sys

from daltetra._standin import NotInStandIn, error_of


def fail(exc, folder="."):
    error = error_of(exc)
    with open(os.path.join(folder, "error.json"), "w") as f:
        json.dump(error, f)
    sys.stderr.write(error["message"] + "\n")
    sys.exit(1)


def refuse(what):
    fail(NotInStandIn(what))
