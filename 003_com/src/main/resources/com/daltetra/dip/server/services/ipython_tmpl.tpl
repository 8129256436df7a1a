{%- extends 'basic.tpl' -%}
