-- Stand-in for the FastROM part database served by the update server (cube-finder-db.db in cube-finder-db.zip):
-- the tables and attributes the FastROM window queries, with a few parts.
-- Attributes: rpn 119 series, 117 line; cpn 73 status, 85 package, 134 packing, 94 SMPS, 62 flash KB, 596 RAM KB,
-- 81 max temperature, 82 min temperature, 795 crypto, 806 die ID.
CREATE TABLE rpn (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE rpn_has_attribute (rpn_id INTEGER, attribute_id INTEGER, strValue TEXT);
CREATE TABLE cpn (id INTEGER PRIMARY KEY, cpn TEXT);
CREATE TABLE rpn_has_cpn (rpn_id INTEGER, cpn_id INTEGER);
CREATE TABLE cpn_has_attribute (cpn_id INTEGER, attribute_id INTEGER, strValue TEXT);
INSERT INTO rpn VALUES (1,'STM32F407'),(2,'STM32F401'),(3,'STM32U575'),(4,'STM32H563'),(5,'STM32L4P5'),(6,'STM32L4R5'),
 (7,'STM32L476'),(8,'STM32G030'),(9,'STM32MP157');
INSERT INTO rpn_has_attribute VALUES (1,119,'STM32F4 Series'),(1,117,'STM32F407/417'),(2,119,'STM32F4 Series'),
 (2,117,'STM32F401'),(3,119,'STM32U5 Series'),(3,117,'STM32U575/585'),(4,119,'STM32H5 Series'),(4,117,'STM32H563/573'),
 (5,119,'STM32L4+ Series'),(5,117,'STM32L4P5'),(6,119,'STM32L4+ Series'),(6,117,'STM32L4R5'),(7,119,'STM32L4 Series'),
 (7,117,'STM32L4x6'),(8,119,'STM32G0 Series'),(8,117,'STM32G0x0 Value line'),(9,119,'STM32MP1 Series'),(9,117,'STM32MP157');
INSERT INTO cpn VALUES (1,'STM32F407VGT6'),(2,'STM32F407ZGT6'),(3,'STM32F401RCT6'),(4,'STM32U575ZIT6Q'),(5,'STM32H563ZIT6'),
 (6,'STM32L4P5ZGT6'),(7,'STM32L4R5ZIT6'),(8,'STM32L476RGT6'),(9,'STM32G030F6P6'),(10,'STM32MP157CAA3');
INSERT INTO rpn_has_cpn VALUES (1,1),(1,2),(2,3),(3,4),(4,5),(5,6),(6,7),(7,8),(8,9),(9,10);
INSERT INTO cpn_has_attribute VALUES
 (1,73,'Active'),(1,85,'LQFP100'),(1,134,'Tray'),(1,62,'1024'),(1,596,'192'),(1,81,'85'),(1,82,'-40'),(1,806,'413'),
 (2,73,'Active'),(2,85,'LQFP144'),(2,134,'Tray'),(2,62,'1024'),(2,596,'192'),(2,81,'85'),(2,82,'-40'),(2,806,'413'),
 (3,73,'NRND'),(3,85,'LQFP64'),(3,134,'Tray'),(3,62,'256'),(3,596,'64'),(3,81,'85'),(3,82,'-40'),(3,806,'423'),
 (4,73,'Active'),(4,85,'LQFP144'),(4,134,'Tape and reel'),(4,94,'SMPS'),(4,62,'2048'),(4,596,'786'),(4,81,'125'),
 (4,82,'-40'),(4,795,'AES, PKA'),(4,806,'482;482B'),
 (5,73,'Active'),(5,85,'LQFP144'),(5,134,'Tray'),(5,62,'2048'),(5,596,'640'),(5,81,'85'),(5,82,'-40'),(5,806,'484'),
 (6,73,'Active'),(6,85,'LQFP144'),(6,134,'Tray'),(6,62,'1024'),(6,596,'320'),(6,81,'85'),(6,82,'-40'),(6,806,'471'),
 (7,73,'Active'),(7,85,'LQFP144'),(7,134,'Tray'),(7,62,'2048'),(7,596,'640'),(7,81,'85'),(7,82,'-40'),(7,806,'470'),
 (8,73,'Active'),(8,85,'LQFP64'),(8,134,'Tray'),(8,62,'1024'),(8,596,'128'),(8,81,'85'),(8,82,'-40'),(8,806,'415'),
 (9,73,'Active'),(9,85,'TSSOP20'),(9,134,'Tube'),(9,62,'32'),(9,596,'8'),(9,81,'85'),(9,82,'-40'),(9,806,'466'),
 (10,73,'Active'),(10,85,'LFBGA354'),(10,134,'Tray'),(10,62,'0'),(10,596,'708'),(10,81,'105'),(10,82,'-20'),(10,806,'500');
