# Part of the plain stand-in of the product's Python runtime: the prediction scoring recipe of the ML Python back end
# (`python -m daltetra.doctor.prediction.reg_scoring_recipe ARGS...`); see _recipe.py.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("Scoring with a model of the Python back end")
