# Part of the plain stand-in of the product's Python runtime: the standalone evaluation recipe of the ML Python back end
# (`python -m daltetra.doctor.evaluation.reg_standalone_evaluation_recipe ARGS...`); see _recipe.py.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("A standalone evaluation of the Python back end")
