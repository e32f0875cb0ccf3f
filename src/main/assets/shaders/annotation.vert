uniform mat4 ModelView;
uniform mat4 Projection;
uniform mat4 Scale;
attribute vec4 v_position;

void main() {
    gl_Position = Projection * ModelView * Scale * v_position;
}
