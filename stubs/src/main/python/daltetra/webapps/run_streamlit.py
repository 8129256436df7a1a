# Part of the plain stand-in of the product's Python runtime: a Streamlit webapp's backend
# (`python -m daltetra.webapps.run_streamlit ARGS...`). No Debian package serves Streamlit: the module writes the stand-in's
# error where the webapp runner reads a failed start (error.json in its working folder) and exits with 1.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("A Streamlit webapp's backend")
