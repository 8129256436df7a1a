# Part of the plain stand-in of the product's Python runtime: the prediction training recipe of the ML Python back end
# (`python -m daltetra.doctor.prediction.reg_train_recipe ARGS...`); see _recipe.py.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("Training a model of the Python back end")
