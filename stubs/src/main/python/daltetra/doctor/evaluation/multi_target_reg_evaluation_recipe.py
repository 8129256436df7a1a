# Part of the plain stand-in of the product's Python runtime: the multi-target evaluation recipe of the ML Python back end
# (`python -m daltetra.doctor.evaluation.multi_target_reg_evaluation_recipe ARGS...`); see _recipe.py.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("Evaluating a multi-target model of the Python back end")
