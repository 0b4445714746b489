CREATE TABLE IF NOT EXISTS TREGLAS (
  numeroregla INTEGER NOT NULL,
  numerocolumna INTEGER NOT NULL,
  secuencia NUMERIC NOT NULL,
  fhasta TIMESTAMP NOT NULL,
  fdesde TIMESTAMP,
  valor VARCHAR,
  PRIMARY KEY (numeroregla, numerocolumna, secuencia, fhasta)
);
CREATE TABLE IF NOT EXISTS TREGLASDEFINICION (
  numeroregla INTEGER NOT NULL,
  numerocolumna INTEGER NOT NULL,
  fhasta TIMESTAMP NOT NULL,
  fdesde TIMESTAMP,
  nombrecolumna VARCHAR,
  nombrecampocomparador VARCHAR,
  operador VARCHAR,
  tipodato VARCHAR,
  tipocolumna VARCHAR,
  PRIMARY KEY (numeroregla, numerocolumna, fhasta)
);
CREATE TABLE IF NOT EXISTS TREGLASID (
  numeroregla INTEGER NOT NULL,
  numerocolumna INTEGER NOT NULL,
  PRIMARY KEY (numeroregla, numerocolumna)
);
CREATE TABLE IF NOT EXISTS TRULESBPM (
  cidioma VARCHAR NOT NULL,
  numeroregla INTEGER NOT NULL,
  fhasta TIMESTAMP NOT NULL,
  fdesde TIMESTAMP,
  descripcion VARCHAR,
  PRIMARY KEY (cidioma, numeroregla, fhasta)
);
CREATE TABLE IF NOT EXISTS TRULESBPMDEFINITIONS (
  numeroregla INTEGER NOT NULL,
  fhasta TIMESTAMP NOT NULL,
  fdesde TIMESTAMP,
  cusuario_ingreso VARCHAR,
  cusuario_modificacion VARCHAR,
  plantilla BLOB,
  plantillacondatos BLOB,
  PRIMARY KEY (numeroregla, fhasta)
);
