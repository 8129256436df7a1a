# Part of the plain stand-in of the product's Python runtime: a Dash webapp's backend
# (`python -m daltetra.webapps.run_dash ARGS...`). No Debian package serves Dash: the module writes the stand-in's
# error where the webapp runner reads a failed start (error.json in its working folder) and exits with 1.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("A Dash webapp's backend")
